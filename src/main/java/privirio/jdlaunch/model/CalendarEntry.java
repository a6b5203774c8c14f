/*
 * Carries one calendar change for a product: the event's identity, title, start and end dates,
 * notes and link, the action to perform, and the outcome once it has been tried. Everything except
 * the event id, success flag and failure reason is fixed at construction, so a handler reads the
 * request and writes back only the result.
 */
package privirio.jdlaunch.model;

public class CalendarEntry {
    /**
     * String values for the action field and for actionFailedReason; the constructor accepts any
     * action string without checking it against these.
     */
    public static final String CALENDAR_ACTION_FAILED_MANUAL_DELETION = "manual-deletion";
    public static final String CALENDAR_ACTION_FAILED_NOT_AUTHORISED = "not-authorised";
    public static final String CALENDAR_ADD = "add";
    public static final String CALENDAR_EDIT = "edit";
    public static final String CALENDAR_DELETE = "delete";

    private String productId;
    /**
     * The only identifying field with a setter, so the id can be filled in after the entry is
     * built.
     */
    private long eventId;
    private String title;
    private String startDate;
    private String endDate;
    private String notes;
    private String action;
    private String url;
    private String actionFailedReason;
    /**
     * Starts false, so an entry reads as unsuccessful until setActionSuccess(true) is called.
     */
    private boolean actionSuccess = false;

    public CalendarEntry(String productId, long eventId, String title,
                         String startDate, String endDate, String notes, String action, String url) {
        this.productId = productId;
        this.eventId = eventId;
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
        this.notes = notes;
        this.action = action;
        this.url = url;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getNotes() {
        return notes;
    }


    public String getAction() {
        return action;
    }

    public String getUrl() {
        return url;
    }

    public boolean isActionSuccess() {
        return actionSuccess;
    }

    public void setActionSuccess(boolean actionSuccess) {
        this.actionSuccess = actionSuccess;
    }

    public String getActionFailedReason() {
        return actionFailedReason;
    }

    public void setActionFailedReason(String actionFailedReason) {
        this.actionFailedReason = actionFailedReason;
    }
}
