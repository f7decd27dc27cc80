/*
 * Keeps each pending permission callback in a static map under its own request code, then asks
 * through the delegator. On the forwarded result it removes the callback and calls it once with
 * granted or denied.
 */
package ly.img.android.pesdk.ui.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.ui.activity.ImgLyIntent;

/**
 * Runtime permission requests. The activity or fragment that asked forwards its
 * onRequestPermissionsResult to {@link #onRequestPermissionsResult(int, String[], int[])}, which
 * answers the pending {@link Response}.
 */
public class PermissionRequest {
  private static final Map<Integer, Response> PENDING = new HashMap<>();
  private static int requestCounter = 0;

  public interface Response {
    void permissionGranted();

    void permissionDenied();
  }

  public static boolean hasAllPermission(Context context, String[] permissions) {
    for (String permission : permissions) {
      if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  public static void getPermission(ImgLyIntent.ResultDelegator delegator, String[] permissions, Response response) {
    int requestCode;
    synchronized (PENDING) {
      // Codes stay within 128..255: support fragments accept only the lower 8 bits.
      requestCode = 0x80 + (requestCounter++ & 0x7F);
      // Codes repeat after 128 requests, e.g. counters 2 and 130 both give 0x80 + 2 = 130, and put
      // then replaces a callback still pending under that code.
      PENDING.put(requestCode, response);
    }
    delegator.requestPermissions(permissions, requestCode);
  }

  public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Response response;
    synchronized (PENDING) {
      response = PENDING.remove(requestCode);
    }
    // Unknown or already answered codes find no callback and are ignored.
    if (response == null) {
      return;
    }
    // An empty result array counts as denied; otherwise every single result must be granted.
    boolean granted = grantResults.length > 0;
    for (int result : grantResults) {
      granted &= result == PackageManager.PERMISSION_GRANTED;
    }
    if (granted) {
      response.permissionGranted();
    } else {
      response.permissionDenied();
    }
  }
}
