package com.valraren.gamesdk.validatorimport

/**
 * Thrown by a validator that cannot check a value, e.g. a RegExpValidator with no pattern set.
 */
class ValidatorException(message: String) : Exception(message)
