package com.renrafen.vending.ui.main_page

/** The app's look: the home page draws its header for a light background on the flavours that have one. */
enum class Flavour { Generic, Matipay, Coven }
