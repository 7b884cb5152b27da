/*
 * Run modes; ObservableApplication's state starts at NONE.
 */
package app.lifecycle;

public enum RunMode {

  NONE, GENERAL, USE, HOST, SERVICE;
}
