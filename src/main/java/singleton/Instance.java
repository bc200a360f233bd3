package singleton;

public class Instance {

	/**
	 * The constructor is package-private, so instances come from this package only.
	 */
	Instance() { // only allow classes in self package to construct
	}

}
