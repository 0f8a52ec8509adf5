// Stand-in for OneSignal 3's OSNotificationAction: whether the notification was tapped or one of
// its buttons (actionID) was pressed.
package com.onesignal;

public final class OSNotificationAction {
    public enum ActionType { Opened, ActionTaken }

    public ActionType type = ActionType.Opened;
    public String actionID;
}
