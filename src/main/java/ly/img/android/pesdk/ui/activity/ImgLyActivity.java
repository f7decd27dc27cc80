package ly.img.android.pesdk.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.support.annotation.AnyThread;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.IMGLYProduct;
import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.views.EditorPreview;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Base activity for the editor screens. It keeps themed inflaters and contexts, the shared
 * StateHandler, the HTTP response cache and callbacks keyed by request code for started
 * activities.
 */
public class ImgLyActivity extends Activity implements ImgLyContext {
  /**
   * Size of the cache in MB.
   * The cache is responsible to make online loading of graphical objects.
   */
  public static int cacheSizeInMB = 12;
  /**
   * Found lazily by walking the view tree on first use. Once a non-null preview is found it is
   * reused and never searched for again.
   */
  private EditorPreview previewView;

  /**
   * Get a style able {@link LayoutInflater}
   * by a given style and context.
   * <p>This static method is to reduce dependencies to this class.</p>
   *
   * @param context   the context where the style comes from
   * @param styleFlow the style to style the new context
   * @return the new context
   */
  public static LayoutInflater getStyledInflater(Context context, int styleFlow) {
    // All static helpers here need a context from this activity or one of its wrappers. Any other
    // context fails at once with IllegalArgumentException instead of returning null.
    if (context instanceof ImgLyContext) {
      return ((ImgLyContext) context).createStyledInflater(styleFlow);
    } else {
      throw new IllegalArgumentException("Context needs to be an ImgLyContext");
    }
  }

  /**
   * Get the current {@link LayoutInflater}.
   * Helps to get the current style context.
   * <p>This static method is to reduce dependencies to this class.</p>
   *
   * @param context the context where we want to get the inflater
   * @return the inflater
   */
  public static LayoutInflater getInflater(Context context) {
    if (context instanceof ImgLyContext) {
      return ((ImgLyContext) context).getInflater();
    } else {
      throw new IllegalArgumentException("Context needs to be an ImgLyContext");
    }
  }


  /**
   * Get a style able {@link LayoutInflater}
   * by a given style and context.
   * <p>This static method is to reduce dependencies to this class.</p>
   *
   * @param context   the context where the style comes from
   * @param styleFlow the style to style the new context
   * @return the new context
   */
  public static LayoutInflater createStyledInflater(Context context, int styleFlow) {
    if (context instanceof ImgLyContext) {
      return ((ImgLyContext) context).createStyledInflater(styleFlow);
    } else {
      throw new IllegalArgumentException("Context needs to be an ImgLyContext");
    }
  }

  /**
   * Get a style able {@link ImgLyContextThemeWrapper} context
   * by a given style and context.
   * <p>This static method is to reduce dependencies to this class.</p>
   *
   * @param context   the context where the style comes from
   * @param styleFlow the style able to style the new context
   * @return the new context
   */
  public static ImgLyContextThemeWrapper createStyledContext(Context context, int styleFlow) {
    if (context instanceof ImgLyContext) {
      return ((ImgLyContext) context).createStyledContext(styleFlow);
    } else {
      throw new IllegalArgumentException("Context needs to be an ImgLyContext");
    }
  }

  /**
   * Get the default style able {@link ImgLyContextThemeWrapper} context
   * by a given context.
   * <p>This static method is to reduce dependencies to this class.</p>
   *
   * @param context the context where the style comes from
   * @return the new context
   */
  public static ImgLyContextThemeWrapper getStyledContext(Context context) {
    if (context instanceof ImgLyContext) {
      // Style 0 returns the shared default context, not a new wrapper.
      return ((ImgLyContext) context).createStyledContext(0);
    } else {
      throw new IllegalArgumentException("Context needs to be an ImgLyContext");
    }
  }

  private LayoutInflater defaultStyleInflater;
  private ImgLyContextThemeWrapper defaultStyleContext;

  @Override
  public LayoutInflater getInflater() {
    return defaultStyleInflater;
  }


  @Override
  public LayoutInflater createStyledInflater(int styleFlow) {
    // Style 0 means "default". It reuses the cached inflater instead of building a new wrapper, so
    // repeated calls with 0 return the same instance.
    if (styleFlow == 0) {
      return defaultStyleInflater;
    } else {
      return LayoutInflater.from(new ImgLyContextThemeWrapper(this, styleFlow));
    }
  }

  @Override
  public ImgLyContextThemeWrapper createStyledContext(int styleFlow) {
    if (styleFlow == 0) {
      return defaultStyleContext;
    } else {
      return new ImgLyContextThemeWrapper(this, styleFlow);
    }
  }

  @Override
  public void setTheme(int resid) {
    super.setTheme(resid);
    // Rebuilds both defaults so later inflation picks up the new theme. ImageSource is also told
    // the theme, so images it resolves follow the same styling.
    defaultStyleInflater = LayoutInflater.from(new ImgLyContextThemeWrapper(this, resid));
    defaultStyleContext = new ImgLyContextThemeWrapper(this, resid);
    ImageSource.setTheme(resid);
  }

  @CallSuper
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The cache is installed before any views are inflated, so resources loaded online during
    // creation can already use it.
    installCache();
    // These defaults replace any that a setTheme call made before onCreate.
    defaultStyleInflater = LayoutInflater.from(this);
    defaultStyleContext = new ImgLyContextThemeWrapper(this, 0);

    // Reading the broadcast extras builds the ImgLyIntent wrapper here, so it exists before
    // subclasses use it.
    resultBroadcastAction = getImgLyIntent().getBroadcastName();
    resultBroadcastPermission = getImgLyIntent().getBroadcastPermissionName();
  }

  public EditorPreview getEditorPreview() {
    if (previewView == null) {
      previewView = findEditorPreview((ViewGroup) getWindow().getDecorView().getRootView());
    }
    return previewView;
  }

  public EditorPreview findEditorPreview(ViewGroup viewGroup) {
    // Depth-first search that returns the first EditorPreview in child order. It returns null if
    // the tree holds none.
    for (int i = 0; i < viewGroup.getChildCount(); i++) {
      View view = viewGroup.getChildAt(i);
      if (view instanceof EditorPreview) {
        return (EditorPreview) view;
      } else if (view instanceof ViewGroup) {
        EditorPreview editorPreview = findEditorPreview((ViewGroup) view);
        if (editorPreview != null) {
          return editorPreview;
        }
      }
    }
    return null;
  }

  /**
   * Installs the default cache.
   * The cache is responsible to make online loading of graphical objects.
   */
  protected void installCache() {
    try {
      File httpCacheDir = PESDK.getAppContext().getExternalCacheDir();
      // The external cache dir may be null, for example when storage is unmounted. The internal
      // cache dir is the fallback.
      if (httpCacheDir == null || !httpCacheDir.exists()) {
        httpCacheDir = PESDK.getAppContext().getCacheDir();
      }
      httpCacheDir = new File(httpCacheDir, "http");
      // The size is in bytes: the default 12 MB gives 12 * 1024 * 1024 = 12,582,912. The int
      // product overflows once cacheSizeInMB reaches 2048.
      HttpResponseCache.install(httpCacheDir, cacheSizeInMB * 1024 * 1024);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Flushes the installed cache on disk.
   */
  protected void removeCache() {
    // Only flushes pending writes. The cache stays installed.
    HttpResponseCache cache = HttpResponseCache.getInstalled();
    if (cache != null) {
      cache.flush();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    EditorPreview editorPreview = getEditorPreview();
    if (editorPreview != null) {
      previewView.onPause();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    ThreadUtils.saveReleaseGlRender();
  }

  @Override
  protected void onResume() {
    super.onResume();
    EditorPreview editorPreview = getEditorPreview();
    if (editorPreview != null) {
      editorPreview.onResume();
    }
    // The GL render hold is taken on every resume and released in onStop, so the calls stay paired
    // across pause and resume cycles.
    ThreadUtils.acquireGlRender();
  }

  @Override
  protected void onDestroy() {
    // Shutdown work runs only when the activity is really finishing. A configuration change
    // destroys and recreates the activity but keeps the preview and cache.
    if (isFinishing()) {
      EditorPreview editorPreview = getEditorPreview();
      if (editorPreview != null) {
        editorPreview.onShutdown();
      }

      removeCache();
      ThreadUtils.saveReleaseGlRender();
    }

    super.onDestroy();
  }


  @Deprecated
  @Override
  public Intent getIntent() {
    return super.getIntent();
  }

  private ImgLyIntent imgLyIntent = null;

  @Override
  public ImgLyIntent getImgLyIntent() {
    // Built once from the launch intent and then cached. Later changes to the raw intent are not
    // seen.
    if (imgLyIntent != null) {
      return imgLyIntent;
    }
    return imgLyIntent = ImgLyIntent.create(super.getIntent(), getClass());
  }

  private StateHandler stateHandler = null;
  /**
   * A fair lock, so threads racing in readStateHandler get it in arrival order and only one
   * StateHandler is ever built.
   */
  private Lock stateHandlerLock = new ReentrantLock(true);

  /**
   * Returns true only for the call that actually created the handler. It throws if the intent
   * carries no settings list, and the lock is released in that case too.
   */
  public boolean readStateHandler() {
    stateHandlerLock.lock();

    boolean wasCreated = false;
    try {
      if (stateHandler == null) {
        wasCreated = true;
        IMGLYProduct imglyProduct = getProduct();
        SettingsList settingsList = getImgLyIntent().internal_getSettingsList();
        if (imglyProduct == null) {
          stateHandler = new StateHandler(settingsList);
        } else {
          stateHandler = new StateHandler(imglyProduct, settingsList);
        }
      }
    } finally {
      stateHandlerLock.unlock();
    }
    return wasCreated;
  }

  /**
   * Subclasses may override this to give a product. With null, the handler is built from the
   * settings list alone.
   */
  protected IMGLYProduct getProduct() {
    return null;
  }

  @Override
  public StateHandler getStateHandler() {
    // The unlocked null check is a fast path. Creation itself is guarded inside readStateHandler.
    if (stateHandler == null) {
      readStateHandler();
    }
    return stateHandler;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public AssetConfig getConfig() {
    return getStateHandler().getStateModel(AssetConfig.class);
  }

  /**
   * Unchecked cast: a wrong type argument fails with ClassCastException at the caller, not here.
   */
  public <ViewClass extends View> ViewClass findView(int id) {
    return (ViewClass) findViewById(id);
  }


  public interface OnActivityResult {
    void onActivityResult(int resultCode, Intent data);
  }

  private int currentActivityResultId = 0;
  private HashMap<Integer, OnActivityResult> activityResultHashMap = new HashMap<Integer, OnActivityResult>();

  @AnyThread
  public void getActivityResult(final Intent intent, final OnActivityResult callback) {
    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
      @Override
      public void run() {
        // Request ids are handed out and stored on the main thread, so the counter and map are
        // only changed there and each pending call gets its own id.
        int id = currentActivityResultId++;
        activityResultHashMap.put(id, callback);
        startActivityForResult(intent, id);
      }
    });
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // The callback is removed when its result arrives, so each one runs at most once. Results for
    // codes this map never saw are only logged.
    OnActivityResult onActivityResultCallback = activityResultHashMap.remove(requestCode);
    if (onActivityResultCallback != null) {
      onActivityResultCallback.onActivityResult(resultCode, data);
    } else {
      Log.e("IMGLY", "OnActivityResult callback is null");
    }
  }


  protected String resultBroadcastAction = null;
  protected String resultBroadcastPermission = null;

  /**
   * A lightweight wrapper class to change/style the {@code Context}.
   */
  public class ImgLyContextThemeWrapper extends ContextThemeWrapper implements ImgLyContext {
    public ImgLyContextThemeWrapper(Context base, int themeres) {
      super(base, themeres);
    }

    @Override
    public ImgLyIntent getImgLyIntent() {
      return ImgLyActivity.this.getImgLyIntent();
    }

    @Override
    public StateHandler getStateHandler() {
      return ImgLyActivity.this.getStateHandler();
    }

    @Override
    public AssetConfig getConfig() {
      return ImgLyActivity.this.getConfig();
    }

    @Override
    public LayoutInflater getInflater() {
      // Always returns the activity's default inflater, not one built from this wrapper's theme.
      return defaultStyleInflater;
    }

    @Override
    public LayoutInflater createStyledInflater(int flow) {
      return ImgLyActivity.this.createStyledInflater(flow);
    }

    @Override
    public ImgLyContextThemeWrapper createStyledContext(int styleFlow) {
      return ImgLyActivity.this.createStyledContext(styleFlow);
    }

  }
}
