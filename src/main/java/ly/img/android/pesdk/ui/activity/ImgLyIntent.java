/*
 * Wraps an Android Intent aimed at an editor activity class and carries the editor's SettingsList
 * and result broadcast settings as extras on it. Callers fill it through setSettingsList, then
 * launch it through the startActivity* overloads: each wraps the calling Activity, platform
 * Fragment or support Fragment in a ResultDelegator, and the shared protected methods check
 * permissions through PermissionRequest before starting it. Parceling writes the activity class
 * and then the Intent, and CREATOR reads them back in that order. ImgLyIntentImpl is the concrete
 * type that both create and CREATOR return.
 */
package ly.img.android.pesdk.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ly.img.android.pesdk.backend.model.EditorSDKResult;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.ui.utils.PermissionRequest;

public abstract class ImgLyIntent implements Parcelable {

  /**
   * ImgLyIntent is abstract, so unparceling always yields an ImgLyIntentImpl whatever subclass was
   * written.
   */
  public static final Creator<ImgLyIntent> CREATOR = new Creator<ImgLyIntent>() {
    @Override
    public ImgLyIntent createFromParcel(Parcel in) {
      return new ImgLyIntentImpl(in);
    }

    @Override
    public ImgLyIntent[] newArray(int size) {
      return new ImgLyIntent[size];
    }
  };
  /**
   * These extra keys are per-instance fields, but their values are fixed, so the intents written
   * and read by different instances still agree.
   */
  private String BUNDLE_EXTRA = "BUNDLE";
  private String BROADCAST_NAME = "BROADCAST_NAME";
  private String BROADCAST_PERMISSION_NAME = "BROADCAST_PERMISSION";
  /**
   * Stored only by startActivityForBroadcast, and only when the intent has no permission extra
   * yet.
   */
  private String DEFAULT_BROADCAST_PERMISSION = "ly.img.sdk.RECEIVE_RESULT_PERMISSION";
  /**
   * The same Intent is changed in place by setSettingsList and startActivityForBroadcast, and it
   * is the object that gets launched, so those extras travel with it.
   */
  protected Intent intent;
  protected final Class<? extends Activity> activityClass;

  @Deprecated
  public static final String SETTINGS_LIST = EditorSDKResult.LegacySupport.SETTINGS_LIST;

  @Deprecated
  public static final String SOURCE_IMAGE_PATH = "SOURCE_IMAGE_PATH";
  @Deprecated
  public static final String RESULT_IMAGE_PATH = "RESULT_IMAGE_PATH";
  @Deprecated
  public static final String SOURCE_IMAGE_URI = EditorSDKResult.LegacySupport.SOURCE_IMAGE_URI;
  @Deprecated
  public static final String RESULT_IMAGE_URI = EditorSDKResult.LegacySupport.RESULT_IMAGE_URI;

  /**
   * Names are used as extra keys through name(), so renaming a constant changes the key and breaks
   * reading intents built with the old name.
   */
  protected enum Extra {
    SETTINGS_LIST
  }

  /**
   * The given Intent is kept as is, not copied; ImgLyActivity wraps its own launch intent this way
   * to read the settings back out.
   */
  public static ImgLyIntent create(Intent intent, Class baseActivityClass) {
    return new ImgLyIntentImpl(intent, baseActivityClass);
  }


  protected ImgLyIntent(Intent intent, @NonNull Class<? extends Activity> activityClass) {
    this.intent = intent;
    this.activityClass = activityClass;
  }

  /**
   * Builds a new explicit Intent from the activity to activityClass.
   */
  protected ImgLyIntent(Activity activity, @NonNull Class<? extends Activity> activityClass) {
    this.intent = new Intent(activity, activityClass);
    this.activityClass = activityClass;
  }


  /**
   * The read order must match writeToParcel: the Serializable class first, then the Intent.
   */
  protected ImgLyIntent(Parcel in) {
    activityClass = (Class<? extends Activity>) in.readSerializable();
    intent = in.readParcelable(Intent.class.getClassLoader());
  }

  /**
   * The list is nested in a Bundle under BUNDLE_EXTRA rather than put directly; removing the old
   * extra first makes a second call replace the earlier list.
   */
  public ImgLyIntent setSettingsList(SettingsList settingsList) {
    intent.removeExtra(Extra.SETTINGS_LIST.name());
    intent.putExtra(Extra.SETTINGS_LIST.name(), wrapBundle(settingsList));
    return this;
  }

  protected Bundle wrapBundle(Parcelable parcelable) {
    Bundle bundle = new Bundle();
    bundle.putParcelable(BUNDLE_EXTRA, parcelable);
    return bundle;
  }

  /**
   * Returns null for a null bundle; the cast to T is unchecked, so a mismatched type surfaces as a
   * ClassCastException where the caller assigns the result.
   */
  protected <T extends Parcelable> T unwrapBundle(Bundle bundle) {
    if (bundle != null) {
      return bundle.getParcelable(BUNDLE_EXTRA);
    }
    return null;
  }

  /**
   * Throws instead of returning null when no list was set, so an editor opened with a plain Intent
   * fails at once; ImgLyActivity.readStateHandler depends on that.
   */
  protected SettingsList internal_getSettingsList() {
    SettingsList settingsList = unwrapBundle(intent.getBundleExtra(Extra.SETTINGS_LIST.name()));
    if (settingsList == null) {
      throw new RuntimeException("Editor Started without Intent, please use CameraPreviewBuilder or PhotoEditorBuilder");
    }
    return settingsList;
  }

  /**
   * Null unless startActivityForBroadcast put a name on this intent.
   */
  @Nullable
  public String getBroadcastName() {
    return intent.getStringExtra(BROADCAST_NAME);
  }

  @Nullable
  public String getBroadcastPermissionName() {
    return intent.getStringExtra(BROADCAST_PERMISSION_NAME);
  }

  public abstract void startActivityForResult(Activity activity, int requestId);

  public abstract void startActivityForResult(Fragment fragment, int requestId);

  /**
   * These overloads only pick the matching ResultDelegator constructor and forward.
   */
  public void startActivityForResult(Activity activity, int requestId, String[] permissionList) {
    startActivityForResult(new ResultDelegator(activity), requestId, permissionList);
  }

  public void startActivityForResult(android.app.Fragment fragment, int requestId, String[] permissionList) {
    startActivityForResult(new ResultDelegator(fragment), requestId, permissionList);
  }

  public void startActivityForResult(android.support.v4.app.Fragment fragment, int requestId, String[] permissionList) {
    startActivityForResult(new ResultDelegator(fragment), requestId, permissionList);
  }

  public void startActivityForBroadcast(Activity activity, String broadcastName, @NonNull String[] permissionList) {
    startActivityForBroadcast(new ResultDelegator(activity), broadcastName, permissionList);
  }

  public void startActivityForBroadcast(android.app.Fragment fragment, String broadcastName, @NonNull String[] permissionList) {
    startActivityForBroadcast(new ResultDelegator(fragment), broadcastName, permissionList);
  }

  public void startActivityForBroadcast(android.support.v4.app.Fragment fragment, String broadcastName, @NonNull String[] permissionList) {
    startActivityForBroadcast(new ResultDelegator(fragment), broadcastName, permissionList);
  }

  /**
   * If every permission is held, the activity starts at once. Otherwise the start waits for
   * PermissionRequest: on grant the host's own callback runs first, then the activity starts; on
   * denial only the host's callback runs and nothing is launched.
   */
  protected void startActivityForResult(final ResultDelegator delegator, final int requestId,
                                        @NonNull String[] permissionList) {
    if (PermissionRequest.hasAllPermission(delegator.getContext(), permissionList)) {
      delegator.startActivityForResult(intent, requestId);
    } else {
      PermissionRequest.getPermission(delegator, permissionList, new PermissionRequest.Response() {
        @Override
        public void permissionGranted() {
          delegator.permissionGranted();
          delegator.startActivityForResult(intent, requestId);
        }

        @Override
        public void permissionDenied() {
          delegator.permissionDenied();
        }
      });
    }
  }

  /**
   * The broadcast name is always overwritten, while a permission already on the intent is kept.
   * Both extras are written before the permission check, so they stay on the intent even when
   * permission is denied.
   */
  protected void startActivityForBroadcast(final ResultDelegator delegator, final String broadcastName,
                                           @NonNull String[] permissionList) {
    intent.putExtra(BROADCAST_NAME, broadcastName);
    if (!intent.hasExtra(BROADCAST_PERMISSION_NAME)) {
      intent.putExtra(BROADCAST_PERMISSION_NAME, DEFAULT_BROADCAST_PERMISSION);
    }

    if (PermissionRequest.hasAllPermission(delegator.getContext(), permissionList)) {
      delegator.startActivity(intent);
    } else {
      PermissionRequest.getPermission(delegator, permissionList, new PermissionRequest.Response() {
        @Override
        public void permissionGranted() {
          delegator.permissionGranted();
          delegator.startActivity(intent);
        }

        @Override
        public void permissionDenied() {
          delegator.permissionDenied();
        }
      });
    }
  }

  /**
   * Exactly one of the three host fields is set by each constructor; the dispatch methods test
   * activity, then fragment, and fall through to fragmentV4 otherwise.
   */
  public static class ResultDelegator {
    private final Activity activity;
    private final Fragment fragment;
    private final android.support.v4.app.Fragment fragmentV4;
    private final PermissionRequest.Response callback;

    public ResultDelegator(Activity activity) {
      this.activity = activity;
      fragment = null;
      fragmentV4 = null;
      // The callback is fixed here at construction: the activity itself if it implements Response,
      // else null.
      callback = activity instanceof PermissionRequest.Response ?
        (PermissionRequest.Response) activity :
        null;
    }

    public ResultDelegator(android.support.v4.app.Fragment fragment) {
      activity = null;
      this.fragment = null;
      fragmentV4 = fragment;
      // The fragment is preferred as callback, then its host activity as returned by getActivity()
      // at this moment, else null.
      callback = fragmentV4 instanceof PermissionRequest.Response ?
        (PermissionRequest.Response) fragmentV4 :
        fragmentV4.getActivity() instanceof PermissionRequest.Response ?
          (PermissionRequest.Response) fragmentV4.getActivity() :
          null;
    }

    public ResultDelegator(android.app.Fragment fragment) {
      activity = null;
      fragmentV4 = null;
      this.fragment = fragment;
      callback = fragment instanceof PermissionRequest.Response ?
        (PermissionRequest.Response) fragment :
        fragment.getActivity() instanceof PermissionRequest.Response ?
          (PermissionRequest.Response) fragment.getActivity() :
          null;
    }

    /**
     * Below Android M no request is made at all; runtime permission requests do not exist before
     * that level.
     */
    public void requestPermissions(@NonNull String[] permissions, int requestCode) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (activity != null) {
          activity.requestPermissions(permissions, requestCode);
        } else if (fragment != null) {
          fragment.requestPermissions(permissions, requestCode);
        } else {
          fragmentV4.requestPermissions(permissions, requestCode);
        }
      }
    }

    public void startActivityForResult(Intent intent, int requestId) {
      if (activity != null) {
        activity.startActivityForResult(intent, requestId);
      } else if (fragment != null) {
        fragment.startActivityForResult(intent, requestId);
      } else {
        fragmentV4.startActivityForResult(intent, requestId);
      }
    }

    public void startActivity(Intent editorIntent) {
      if (activity != null) {
        activity.startActivity(editorIntent);
      } else if (fragment != null) {
        fragment.startActivity(editorIntent);
      } else {
        fragmentV4.startActivity(editorIntent);
      }
    }

    /**
     * Returns whichever host was given, typed as Object.
     */
    public Object raw() {
      return activity != null ? activity : fragment != null ? fragment : fragmentV4;
    }

    public void permissionGranted() {
      if (callback != null) {
        callback.permissionGranted();
      }
    }

    public void permissionDenied() {
      if (callback != null) {
        callback.permissionDenied();
      }
    }

    /**
     * For fragments this is getActivity(), so it is only non-null while the fragment is attached.
     */
    public Context getContext() {
      return activity != null ? activity : fragment != null ? fragment.getActivity() : fragmentV4.getActivity();
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Class first, then Intent, matching the Parcel constructor.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeSerializable(activityClass);
    dest.writeParcelable(intent, flags);
  }

  /**
   * Used by create and CREATOR; it adds only the two abstract launch methods.
   */
  private static class ImgLyIntentImpl extends ImgLyIntent {
    protected ImgLyIntentImpl(Parcel in) {
      super(in);
    }

    public ImgLyIntentImpl(Intent intent, Class baseActivityClass) {
      super(intent, baseActivityClass);
    }

    public ImgLyIntentImpl(Activity activity, Class baseActivityClass) {
      super(activity, baseActivityClass);
    }

    /**
     * Launches with an empty permission list, so it takes the same path as the three-argument
     * overload.
     */
    @Override
    public void startActivityForResult(Activity activity, int requestCode) {
      startActivityForResult(activity, requestCode, new String[]{});
    }

    @Override
    public void startActivityForResult(Fragment fragment, int requestCode) {
      startActivityForResult(fragment, requestCode, new String[]{});
    }
  }
}
