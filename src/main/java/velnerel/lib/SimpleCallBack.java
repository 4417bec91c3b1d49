/*
 * Hands a single boolean outcome back to its caller through onResult.
 */
package velnerel.lib;

public interface SimpleCallBack
{
	public void onResult(boolean result);
}
