package unnamed;

/**
 * Where BindingRepository loads bindings from.
 */
public interface BindingSource {
	/**
	 * @return the binding's JSON text (an object, or an array of objects), or null
	 */
	String fetch(String name);
}
