/*
 * Implementers supply two strings: a short and a long description.
 */
package mivelia.ui.bits;

public interface MenuItemable {

	public String getShortDesc();

	public String getLongDesc();
}
