/*
 * Empty class with no members and no behaviour.
 */
package com.brareto.directcaptain.Models

class Yourinfo
