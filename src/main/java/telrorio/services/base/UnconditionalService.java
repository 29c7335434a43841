/*
 * ConditionalService variant whose needPerform() always returns true, with null as its default
 * result.
 */
package telrorio.services.base;

public abstract class UnconditionalService<T> extends ConditionalService<T> {
  public Boolean needPerform() { return true; }
  protected T defaultPerformResult() { return null; }
}
