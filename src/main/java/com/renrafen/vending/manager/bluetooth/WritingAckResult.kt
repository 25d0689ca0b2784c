package com.renrafen.vending.manager.bluetooth

/** How the ack of a credit notification ended: written, failed, or settled on the device after the link dropped. */
enum class WritingAckResult { SUCCESS, ERROR, DISCONNECTED }
