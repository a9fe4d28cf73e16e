package androidx.databinding;

/**
 * Stand-in for the data-binding runtime's DataBindingComponent (the runtime is not served): the
 * binding adapters' component, which the app's bindings receive and do not use.
 */
public interface DataBindingComponent {
}
