package com.renrafen.vending.model.dto

class RefreshOAuth2Response
