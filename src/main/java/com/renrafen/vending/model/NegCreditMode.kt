/*
 * A mode with only a title, description and icon, at priority 4.
 */
package com.renrafen.vending.model

class NegCreditMode(title: String?, description: String?, icon: Int) : VmMode(title, description, icon, 4)
