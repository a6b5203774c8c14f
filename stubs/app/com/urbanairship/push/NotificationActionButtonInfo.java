/*
 * Stand-in for the Airship SDK's action button info, which no registry here serves. The stand-in
 * shows no action buttons, so it carries nothing.
 */
package com.urbanairship.push;

public class NotificationActionButtonInfo {
}
