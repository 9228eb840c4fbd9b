package com.valraren.gamesdk.validatorimport

/**
 * One check that a Form runs. isValid shows or clears the error on its own view.
 */
abstract class AbstractValidate {
    abstract fun isValid(): Boolean
}
