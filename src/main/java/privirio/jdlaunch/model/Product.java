/*
 * Exposes a product's name, image URL, launch dates and deep link as strings; it declares no
 * constructor or setters that assign them.
 */
package privirio.jdlaunch.model;

public class Product {
    private String name;
    private String image;
    private String launchDate;
    private String launchStartDate;
    private String deepLink;

    public String getName() {
        return name;
    }

    public String getImageURL() {
        return image;
    }

    public String getLaunchStartDate() {
        return launchStartDate;
    }

    public String getLaunchDate() {
        return launchDate;
    }

    public String getDeepLink() {
        return deepLink;
    }
}
