/*
 * Holds a notification's date, message, action and sound as strings fixed by the constructor;
 * date, message and action have getters, sound does not.
 */
package privirio.jdlaunch.model;

public class Notification {
    private String date;
    private String message;
    private String action;
    private String sound;

    public Notification(String date, String message, String action, String sound) {
        this.date = date;
        this.message = message;
        this.action = action;
        this.sound = sound;
    }

    public String getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public String getAction() {
        return action;
    }
}
