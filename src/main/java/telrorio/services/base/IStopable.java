/*
 * Single-method contract for anything whose ongoing work can be stopped.
 */
package telrorio.services.base;

public interface IStopable {
  public void stop();
}
