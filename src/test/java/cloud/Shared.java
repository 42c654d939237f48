package cloud;

/**
 * One cloud stand-in for the whole test run, with the tests' account. Its package is left out of
 * Robolectric's sandboxes, so every test class shares it.
 */
public final class Shared {

	public static final String USER = "user@example.com";
	public static final String PASSWORD = "secret";
	/**
	 * Each binding of a new device in the run counts against the account's quota.
	 */
	public static final int QUOTA = 1000;

	private static Cloud cloud;

	public static synchronized Cloud cloud() throws Exception {
		if (cloud == null) {
			cloud = new Cloud();
			cloud.start();
			cloud.addAccount(USER, PASSWORD);
			cloud.setQuota(QUOTA);
		}
		return cloud;
	}
}
