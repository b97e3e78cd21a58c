/*
 * Empty class with no members; the plugin only creates one instance of it as a field.
 */
package ad.ixritix.capacitor.ralderel;

public class CapacitorRalderel {

}
