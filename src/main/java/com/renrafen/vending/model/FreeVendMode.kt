/*
 * Free vends at priority 2; here icon precedes description.
 */
package com.renrafen.vending.model

class FreeVendMode(
    title: String?,
    icon: Int,
    description: String?,
    numFreeVend: Int
) : FreeMode(title, description, icon, 2, numFreeVend)
