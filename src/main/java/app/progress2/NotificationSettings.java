package app.progress2;

/**
 * Which notification kinds the remote config allows, and the order of discount offers. Each flag
 * is true when the config gives no value; holidayOrder stays null until filled.
 */
public class NotificationSettings {
    public boolean streak = true;
    public boolean dailyReminder = true;
    public boolean review = true;
    public boolean dailyGoal = true;
    public boolean subscriptionFree = true;
    public boolean shareApp = true;
    public boolean holidayDiscount = true;
    public boolean holidayCourse = true;
    public String[] holidayOrder;
}
