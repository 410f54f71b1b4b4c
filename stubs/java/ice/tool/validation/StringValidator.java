// Stand-in for StringValidator of the outside ice.tool library, which no registry serves:
// only the members the filter calls.
package ice.tool.validation;

public class StringValidator {
	/**
	 * null或只有空白时为true
	 */
	public static boolean isEmpty(String s){
		return s == null || s.trim().length() == 0;
	}
}
