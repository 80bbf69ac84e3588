/*
 * Declares an empty public class with no fields or methods.
 */
package com.brareto.directcaptain.Models;

public class UpdateUserLocalModel_$$ExternalSynthetic0 {}
