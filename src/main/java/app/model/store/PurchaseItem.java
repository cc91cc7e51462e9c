package app.model.store;

/**
 * A bought subscription as shown in the store: type, status, course, texts, flowers given per
 * month and the date it runs or renews until.
 */
public class PurchaseItem {
    public int type, status, languageId, flowersPerMonth;
    public String title, description, untilDate;

    public PurchaseItem(int type, int status, int languageId, String title, String description, int flowersPerMonth, String untilDate) {
        this.type = type;
        this.status = status;
        this.languageId = languageId;
        this.title = title;
        this.description = description;
        this.flowersPerMonth = flowersPerMonth;
        this.untilDate = untilDate;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public int getLanguageId() {
        return languageId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getFlowersPerMonth() {
        return flowersPerMonth;
    }

    public String getUntilDate() {
        return untilDate;
    }
}
