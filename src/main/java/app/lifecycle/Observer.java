/*
 * Callback an Observable invokes with itself and an event argument.
 */
package app.lifecycle;

public interface Observer {
  public void update(Observable obs, Object arg);
}
