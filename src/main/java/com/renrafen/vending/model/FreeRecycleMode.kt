/*
 * Free recycle mode at priority 2; freeRecycleNum becomes its remaining uses.
 */
package com.renrafen.vending.model

class FreeRecycleMode(
    title: String?,
    description: String?,
    freeRecycleNum: Int,
    icon: Int
) : FreeMode(title, description, icon, 2, freeRecycleNum)
