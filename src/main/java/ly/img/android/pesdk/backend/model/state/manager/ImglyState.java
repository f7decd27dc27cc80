package ly.img.android.pesdk.backend.model.state.manager;

/**
 * A state that lives only in a StateHandler and is never parcelled.
 */
public abstract class ImglyState extends StateObservable<Enum> {
}
