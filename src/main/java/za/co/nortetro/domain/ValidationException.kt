/*
 * The exception message is the first error's text, or a generic prompt when the map is empty.
 */
package za.co.nortetro.domain

class ValidationException(val errors: Map<String, String>) :
    IllegalArgumentException(errors.values.firstOrNull() ?: "Please check the entered details")
