/*
 * Contract for objects that hand out their content as an untyped Object through getData.
 */
package si.brirarel.razglednica.data;

public interface IElementData {
	public Object getData();
}
