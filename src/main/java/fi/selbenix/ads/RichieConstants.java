/*
 * Holds the SDK version string as a package-level constant.
 */
package fi.selbenix.ads;

class RichieConstants {

    static final String SDK_VERSION = "202402007";

}
