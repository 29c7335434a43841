/*
 * Contract for model objects that expose a string identifier.
 */
package obravia.data.modelbased;

public interface IModel {
	String getId();
}
