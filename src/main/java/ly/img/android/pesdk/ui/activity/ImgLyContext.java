package ly.img.android.pesdk.ui.activity;

import android.view.LayoutInflater;

import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * A context of the editor: the activity or one of its styled wrappers.
 */
public interface ImgLyContext {
  ImgLyIntent getImgLyIntent();

  /**
   * GlGround reads its StateHandler from here when it is constructed.
   */
  StateHandler getStateHandler();

  AssetConfig getConfig();

  LayoutInflater getInflater();

  LayoutInflater createStyledInflater(int styleFlow);

  ImgLyActivity.ImgLyContextThemeWrapper createStyledContext(int styleFlow);
}
