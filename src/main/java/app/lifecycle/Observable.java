package app.lifecycle;

/**
 * Sends events to Observers; ObservableApplication is the one notifier.
 */
public interface Observable {
}
