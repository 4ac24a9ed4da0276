/*
 * Dispatches platform-channel calls for the main activity in three groups chosen by type: a
 * key-value store, the trip acceptance watch, and app build and update actions. Each branch trims
 * its string arguments, rejects missing required ones with an error code and does the work. It
 * then answers the MethodResult once, except for the download, which hands the result to another
 * thread. Unknown method names end in notImplemented. The store uses its own preferences file and
 * moves values over from the Flutter preferences file when they are read.
 */
package app.platform;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.daltelor.customer_app.MainActivity;
import com.daltelor.customer_app.TripAcceptanceService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import call.MethodCall;

import channel.MethodCallHandler;

import collections.EmptyLists;

import compat.ResourceUtils;

import download.DownloadRunnable;

import result.MethodResult;

import service.ServiceStarter;

import text.TextCleaner;

import app.trip.TripAcceptanceNotifier;

public final class AppMethodCallHandler implements MethodCallHandler {

   /**
    * Fixed at construction: 0 selects storage, 1 selects the trip watch, and any other value
    * selects the build and update methods.
    */
   public final int type;
   public final MainActivity activity;

   public AppMethodCallHandler(MainActivity activity, int type) {
      this.type = type;
      this.activity = activity;
   }

   @Override
   public final void onMethodCall(MethodCall call, MethodResult result) {
      switch(this.type) {
         case 0: {
            String rawKey = (String)call.argument("key");
            String trimmedKey;
            if(rawKey == null) {
               trimmedKey = null;
            } else {
               trimmedKey = TextCleaner.trim(rawKey).toString();
            }

            // A missing or whitespace-only key becomes "", for example "  " trims to "". Both are
            // rejected before any preferences file is opened.
            String key = "";
            if(trimmedKey != null) {
               key = trimmedKey;
            }

            if(key.length() == 0) {
               result.error("STORAGE_KEY_EMPTY", "Storage key is empty.", null);
               return;
            }

            SharedPreferences storage = activity.getSharedPreferences("daltelor_customer_storage", Context.MODE_PRIVATE);
            SharedPreferences legacyStorage = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            // Legacy entries carry the "flutter." prefix, so key "token" is looked up there as
            // "flutter.token".
            String legacyKey = "flutter.".concat(key);
            String method = call.method;
            switch(method) {
               case "getString": {
                  // The new store is checked first. Only when it has no value is the legacy store
                  // read, and the result is null if neither has the key.
                  String value = storage.getString(key, null);
                  if(value == null) {
                     // fall back to the Flutter preferences store and copy the value over
                     value = legacyStorage.getString(legacyKey, null);
                     if(value != null) {
                        // The copy uses a synchronous commit whose result is ignored. The legacy
                        // entry is left in place, and the value is returned even if the copy
                        // fails.
                        storage.edit().putString(key, value).commit();
                     }
                  }

                  result.success(value);
                  return;
               }
               case "setString": {
                  String value = (String)call.argument("value");
                  if(value == null) {
                     result.error("STORAGE_VALUE_EMPTY", "Storage value is empty.", null);
                     return;
                  }

                  // commit writes synchronously and reports success. The legacy entry is removed
                  // only after a successful write, so a failed write leaves the old value
                  // reachable through the getString fallback.
                  boolean committed = storage.edit().putString(key, value).commit();
                  if(committed) {
                     legacyStorage.edit().remove(legacyKey).apply();
                  }

                  result.success(committed);
                  return;
               }
               case "remove": {
                  // The key is removed from both stores. The reported result reflects only the new
                  // store's commit, while the legacy removal is applied asynchronously.
                  boolean committed = storage.edit().remove(key).commit();
                  legacyStorage.edit().remove(legacyKey).apply();
                  result.success(committed);
                  return;
               }
               default:
                  break;
            }

            result.notImplemented();
            return;
         }
         case 1: {
            String method = call.method;
            switch(method) {
               case "startTripAcceptanceWatch": {
                  String rawApiUrl = (String)call.argument("apiUrl");
                  String apiUrl;
                  if(rawApiUrl == null) {
                     apiUrl = null;
                  } else {
                     apiUrl = TextCleaner.trim(rawApiUrl).toString();
                  }

                  // Each watch argument is trimmed and a missing one becomes "", so the check
                  // below only has to test for length 0.
                  if(apiUrl == null) {
                     apiUrl = "";
                  }

                  String rawMobile = (String)call.argument("mobile");
                  String mobile;
                  if(rawMobile == null) {
                     mobile = null;
                  } else {
                     mobile = TextCleaner.trim(rawMobile).toString();
                  }

                  if(mobile == null) {
                     mobile = "";
                  }

                  String rawAuthToken = (String)call.argument("authToken");
                  String authToken;
                  if(rawAuthToken == null) {
                     authToken = null;
                  } else {
                     authToken = TextCleaner.trim(rawAuthToken).toString();
                  }

                  if(authToken == null) {
                     authToken = "";
                  }

                  String rawClientTripId = (String)call.argument("clientTripId");
                  String clientTripId;
                  if(rawClientTripId == null) {
                     clientTripId = null;
                  } else {
                     clientTripId = TextCleaner.trim(rawClientTripId).toString();
                  }

                  if(clientTripId == null) {
                     clientTripId = "";
                  }

                  String rawTripCode = (String)call.argument("tripCode");
                  String trimmedTripCode;
                  if(rawTripCode == null) {
                     trimmedTripCode = null;
                  } else {
                     trimmedTripCode = TextCleaner.trim(rawTripCode).toString();
                  }

                  String tripCode = "";
                  if(trimmedTripCode != null) {
                     tripCode = trimmedTripCode;
                  }

                  // either a client trip id or a trip code is required
                  if(apiUrl.length() == 0
                     || mobile.length() == 0
                     || authToken.length() == 0
                     || clientTripId.length() == 0 && tripCode.length() == 0) {
                     // The check fails when apiUrl, mobile or authToken is empty, or when both
                     // trip identifiers are empty. For example, clientTripId "" with tripCode "A1"
                     // passes.
                     result.error("WATCH_ARGUMENTS_INVALID", "اطلاعات امن پیگیری سفر کامل نیست.", null);
                     return;
                  }

                  // On Android 13 and later, the notification permission is requested (request
                  // code 8410) if it is not granted. The method does not wait for the answer, and
                  // the watch starts either way.
                  int sdkInt = Build.VERSION.SDK_INT;
                  if(sdkInt >= Build.VERSION_CODES.TIRAMISU && ResourceUtils.checkPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                     ResourceUtils.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 8410);
                  }

                  // The notification channels are created before the service is started.
                  TripAcceptanceNotifier.createNotificationChannels(activity);
                  // The service receives all five trimmed values as extras under the same names as
                  // the call arguments.
                  Intent intent = new Intent(activity, TripAcceptanceService.class);
                  intent.setAction("com.daltelor.customer_app.START_ACCEPTANCE_WATCH");
                  intent.putExtra("apiUrl", apiUrl);
                  intent.putExtra("mobile", mobile);
                  intent.putExtra("authToken", authToken);
                  intent.putExtra("clientTripId", clientTripId);
                  intent.putExtra("tripCode", tripCode);
                  // From Android O onward the intent goes through ServiceStarter.startForeground.
                  // Older versions use a plain startService.
                  if(sdkInt >= Build.VERSION_CODES.O) {
                     ServiceStarter.startForeground(activity, intent);
                  } else {
                     activity.startService(intent);
                  }

                  // Success is reported once the start intent is sent, not when the service begins
                  // watching.
                  result.success(Boolean.TRUE);
                  return;
               }
               case "playTripAccepted": {
                  String rawTripKey = (String)call.argument("tripKey");
                  String trimmedTripKey = null;
                  if(rawTripKey != null) {
                     trimmedTripKey = TextCleaner.trim(rawTripKey).toString();
                  }

                  // A missing tripKey becomes "". The result is whatever notifyTripAccepted
                  // returns.
                  String tripKey = trimmedTripKey != null ? trimmedTripKey : "";
                  result.success(TripAcceptanceNotifier.notifyTripAccepted(activity, tripKey));
                  return;
               }
               case "stopTripAcceptanceWatch": {
                  // Trip state is cleared before the stop intent is sent.
                  TripAcceptanceNotifier.clearTripState(activity);
                  Intent intent = new Intent(activity, TripAcceptanceService.class);
                  intent.setAction("com.daltelor.customer_app.STOP_ACCEPTANCE_WATCH");

                  // The stop action is sent through startService. If that throws, the service is
                  // stopped directly with stopService, and the call reports TRUE either way.
                  try {
                     activity.startService(intent);
                  } catch (Exception e) {
                     activity.stopService(new Intent(activity, TripAcceptanceService.class));
                  }

                  result.success(Boolean.TRUE);
                  return;
               }
               default:
                  break;
            }

            result.notImplemented();
            return;
         }
         default: {
            String method = call.method;
            switch(method) {
               case "getPreferredAbi": {
                  // A null ABI array yields an empty list. Otherwise each entry is trimmed and
                  // lower-cased so the exact-match checks below work.
                  String[] supportedAbis = Build.SUPPORTED_ABIS;
                  List abis = null;
                  if(supportedAbis != null) {
                     ArrayList normalizedAbis = new ArrayList(supportedAbis.length);
                     abis = normalizedAbis;
                     for(int i = 0; i < supportedAbis.length; i++) {
                        String abi = supportedAbis[i];
                        String normalizedAbi = TextCleaner.trim(abi).toString().toLowerCase(Locale.ROOT);
                        normalizedAbis.add(normalizedAbi);
                     }
                  }

                  if(abis == null) {
                     abis = EmptyLists.NONE;
                  }

                  // The order is fixed by this code, not by the device list. A device listing
                  // [x86_64, arm64-v8a] gets "arm64-v8a", and one listing none of the three gets
                  // "universal".
                  String preferredAbi = "arm64-v8a";
                  if(!abis.contains("arm64-v8a")) {
                     preferredAbi = "armeabi-v7a";
                     if(!abis.contains("armeabi-v7a")) {
                        preferredAbi = "x86_64";
                        if(!abis.contains("x86_64")) {
                           preferredAbi = "universal";
                        }
                     }
                  }

                  result.success(preferredAbi);
                  return;
               }
               case "getVersionCode":
                  result.success(activity.getVersionCode());
                  return;
               case "getVersionName": {
                  // Stays "" when the package lookup throws or the version name is null.
                  String versionName = "";
                  try {
                     String packageVersionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                     if(packageVersionName != null) {
                        versionName = packageVersionName;
                     }
                  } catch (Exception e) {
                     // the version name stays empty
                  }

                  result.success(versionName);
                  return;
               }
               case "canInstallPackages": {
                  // Before Android O, true is reported without asking the package manager.
                  boolean canInstall = true;
                  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                     canInstall = activity.getPackageManager().canRequestPackageInstalls();
                  }

                  result.success(canInstall);
                  return;
               }
               case "downloadAndInstallApk": {
                  String rawApkUrl = (String)call.argument("apkUrl");
                  String trimmedApkUrl;
                  if(rawApkUrl == null) {
                     trimmedApkUrl = null;
                  } else {
                     trimmedApkUrl = TextCleaner.trim(rawApkUrl).toString();
                  }

                  String apkUrl = "";
                  if(trimmedApkUrl != null) {
                     apkUrl = trimmedApkUrl;
                  }

                  // A missing or blank URL is rejected before any progress is sent.
                  if(apkUrl.length() == 0) {
                     result.error("UPDATE_URL_EMPTY", "لینک دانلود نسخه جدید تنظیم نشده است.", null);
                     return;
                  }

                  // The first progress update reports "connecting" at 5 with zero byte counts. The
                  // result is then passed to the DownloadRunnable on a new thread instead of being
                  // answered here.
                  activity.sendUpdate("connecting", 5, "در حال اتصال به سرور دانلود...", 0L, 0L);
                  (new Thread(new DownloadRunnable(activity, apkUrl, result, 1))).start();
                  return;
               }
               case "openInstallPermissionSettings": {
                  try {
                     Intent intent;
                     // On Android O and later, this opens the unknown-sources screen for this
                     // package only; older versions open the security settings. If starting that
                     // screen throws, the general settings screen is opened instead.
                     if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                     } else {
                        intent = new Intent("android.settings.SECURITY_SETTINGS");
                     }

                     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     activity.startActivity(intent);
                  } catch (Exception e) {
                     activity.startActivity(new Intent("android.settings.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                  }

                  // TRUE is reported whichever screen was opened.
                  result.success(Boolean.TRUE);
                  return;
               }
               default:
                  break;
            }

            result.notImplemented();
            return;
         }
      }

   }
}
