/*
 * Entry activity that adds nothing to the base app entry class.
 */
package com.example.adtsample;

public class AppEntry2 extends air.com.adobe.appentry.AppEntry {
}
