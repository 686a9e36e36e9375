/*
 * Holds two fixed integer resource ids for notification icons, set once in a static initialiser.
 */
package app.actions;

public final class ResourceIds {
	public static final int notificationIcon;
	public static final int channelNotificationIcon;

	static {
		notificationIcon = 2131230890;
		channelNotificationIcon = 2131230891;
	}

}
