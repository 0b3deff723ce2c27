/*
 * Declares an empty class with no fields or methods.
 */
package com.talbevan.meet4u;

public class NotificationAdapter {}
