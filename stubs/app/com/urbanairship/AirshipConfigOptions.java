/*
 * Stand-in for the Airship SDK's config options, which no registry here serves. The stand-in needs
 * no settings, so the default options are empty.
 */
package com.urbanairship;

public class AirshipConfigOptions {
}
