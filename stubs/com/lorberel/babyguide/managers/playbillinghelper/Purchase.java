/*
 * Stand-in for Google Play's in-app billing purchase record (see IabHelper): handed to the
 * purchase listener, which reads nothing from it.
 */
package com.lorberel.babyguide.managers.playbillinghelper;

public class Purchase {
}
