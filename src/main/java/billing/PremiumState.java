package billing;

/**
 * Process-wide premium flag of the current course, set by the main screen after it checks the
 * purchases.
 */
public class PremiumState {
    private static PremiumState instance;

    public boolean premium;

    public static synchronized PremiumState getInstance() {
        if (instance == null) {
            instance = new PremiumState();
        }
        return instance;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }
}
