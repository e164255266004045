package android.databinding;

/**
 * Generated per app: lists the instance binding adapters; this app has none.
 */
public interface DataBindingComponent {
}
