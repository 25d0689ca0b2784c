/*
 * Declares a class with no fields or methods, so instances carry no data.
 */
package com.renrafen.vending.model.dto

class GetCitiesResponse
