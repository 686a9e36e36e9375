package app.actions;

public final class ResourceIds {
	public static final int firstId;
	public static final int secondId;

	static {
		// Both values are fixed when the class loads and never change.
		firstId = 2131230890;
		secondId = 2131230891;
	}

}
