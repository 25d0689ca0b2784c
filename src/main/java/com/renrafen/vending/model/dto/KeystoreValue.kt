/*
 * An empty class with no members, so it holds no value of any kind.
 */
package com.renrafen.vending.model.dto

class KeystoreValue
