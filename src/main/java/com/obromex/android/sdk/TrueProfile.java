/*
 * An empty profile type; e sends an instance under the "profile" key.
 */
package com.obromex.android.sdk;

public class TrueProfile {
}
