/*
 * Same shape and priority as NegCreditMode; only the type differs.
 */
package com.renrafen.vending.model

class NegCreditNDispMode(title: String?, description: String?, icon: Int) : VmMode(title, description, icon, 4)
