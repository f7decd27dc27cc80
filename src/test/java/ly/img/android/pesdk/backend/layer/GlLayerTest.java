/*
 * Checks GL layer behaviour through the state handler's events: how repeated render calls collapse
 * into preview-dirty events, when a layer repeats its GL setup as context holds are taken and
 * dropped, and how the watermark layer places its art. Each test starts with a fresh settings list
 * and event tracker. It also drops any GL render holds an earlier test left, because the hold
 * count is static state in ThreadUtils.
 */
package ly.img.android.pesdk.backend.layer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import ly.img.android.PESDK;
import ly.img.android.TestSupport;
import ly.img.android.opengl.textures.GlImageTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.layer.base.GlBackdropLayer;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.operator.rox.models.Requested;
import ly.img.android.pesdk.utils.ThreadUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GlLayerTest {

    private TestSupport.Events tracker;
    private StateHandler stateHandler;

    @Before
    public void setUp() {
        TestSupport.dir();
        // A leftover hold would keep acquireGlRender in a test from counting as a new context.
        TestSupport.releaseAllGlHolds();
        SettingsList settingsList = new SettingsList();
        tracker = new TestSupport.Events();
        settingsList.setEventTracker(tracker);
        stateHandler = new StateHandler(settingsList);
    }

    private int dirtyCount() {
        // Counts how many PREVIEW_DIRTY event names reached the tracker.
        return Collections.frequency(tracker.events, EditorShowState.Event.PREVIEW_DIRTY);
    }

    @Test
    public void rendersWhileBusyBecomeOneRedraw() {
        TestSupport.ProbeLayer layer = new TestSupport.ProbeLayer(stateHandler);
        // Three render calls in a row give one dirty event at once. A second event appears only
        // after the main looper runs, and a further idle adds nothing, so renders made while busy
        // become a single follow-up redraw.
        layer.render();
        layer.render();
        layer.render();
        assertEquals(1, dirtyCount());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, dirtyCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, dirtyCount());
    }

    private static class Backdrop extends GlBackdropLayer {
        int setups = 0;

        Backdrop(StateHandler stateHandler) {
            super(stateHandler);
        }

        @Override
        public boolean needBackdrop() {
            return true;
        }

        @Override
        public boolean glSetup() {
            setups++;
            // Calls through to the base setup after counting, so the backdrop layer still does its
            // own GL setup.
            return super.glSetup();
        }

        @Override
        protected void onDrawLayer(Requested requested, GlTexture backgroundTexture) {
        }

        @Override
        public boolean isRelativeToCrop() {
            return false;
        }

        @Override
        public void setImageRect(android.graphics.Rect rect) {
        }
    }

    @Test
    public void layersSetUpOnFirstDrawAndAgainInANewOrReleasedContext() {
        TestSupport.ProbeLayer layer = new TestSupport.ProbeLayer(stateHandler);
        Backdrop backdrop = new Backdrop(stateHandler);
        GlImageTexture background = new GlImageTexture();
        stateHandler.getStateModel(EditorShowState.class).setCanvasMode(16);
        Requested requested = TestSupport.request(10, 10);

        // The first draw runs glSetup; the second draw, and the backdrop draw in the same context,
        // must not set the layer up again, so setups stays at 1.
        layer.glDrawLayer(requested);
        layer.glDrawLayer(requested);
        backdrop.glDrawLayer(requested, background);
        assertEquals(1, layer.setups);

        // Taking the first hold counts as a new context, so the next draw sets the layer up a
        // second time.
        ThreadUtils.acquireGlRender();
        layer.glDrawLayer(requested);
        assertEquals(2, layer.setups);

        // Dropping that hold releases the context, so the next draws set both layers up again,
        // giving 3 setups for the layer and 2 for the backdrop.
        ThreadUtils.saveReleaseGlRender();
        layer.glDrawLayer(requested);
        backdrop.glDrawLayer(requested, background);
        assertEquals(3, layer.setups);
        assertEquals(2, backdrop.setups);
    }

    @Test
    public void watermarkIsTheArtFittedAndCentredInTheImage() {
        WatermarkGlLayer watermark = new WatermarkGlLayer(stateHandler);
        // For an 800x400 image rect starting at x 100, the watermark gets a 400-wide, full-height
        // area centred horizontally: 100 + (800 − 400) / 2 = 300 to 700.
        MultiRect destination = watermark.getTextureDestinationRect(new RectF(100, 0, 900, 400));
        assertEquals(new RectF(300, 0, 700, 400), new RectF(destination));

        // Per the asserts, the fitted 64x32 art is opaque at its centre (32,16) and fully
        // transparent near its left edge (4,16).
        Bitmap art = PESDK.checkFitting(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888),
            MultiRect.obtain(0, 0, 64, 32), 0f, 0f);
        assertEquals(255, Color.alpha(art.getPixel(32, 16)));
        assertEquals(Color.TRANSPARENT, art.getPixel(4, 16));

        // Drawing the watermark raises exactly one preview-dirty event.
        watermark.glDrawLayer(TestSupport.request(800, 400));
        assertEquals(1, dirtyCount());
    }
}
