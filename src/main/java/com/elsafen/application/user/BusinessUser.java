/*
 * Empty class with no fields or methods.
 */
package com.elsafen.application.user;

public class BusinessUser {
}
