package sollerix.lib.search;


/**
 * Holds no fields or methods.
 */
public class SearchStub {
}
