// Stand-in for the store's in-app billing service behind MSStoreProxy. Every purchase answers
// unpaid; only test code may set bPaid.
package velnerel.stub;

public class Billing {
	public static boolean bPaid = false;

	public static boolean purchase(int product) {
		return bPaid;
	}
}
