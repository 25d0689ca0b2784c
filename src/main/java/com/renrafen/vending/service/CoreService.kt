package com.renrafen.vending.service

/** The mobile services installed on the device: Google's or Huawei's. */
enum class CoreService { GMS, HMS }
