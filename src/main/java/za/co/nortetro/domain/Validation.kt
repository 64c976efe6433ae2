/*
 * Checks drafts, officers and free storage before saving. Draft and officer checks collect every
 * failing field into a map of field name to message, then throw one ValidationException holding
 * them all, so the form can flag each field at once. Draft checks branch on the record kind.
 * Contractor visits and key issues each have their own required text fields and expected photo
 * kind. Both kinds then also get the officer checks, whose keys are prefixed, for example
 * "officer.fullName".
 */
package za.co.nortetro.domain

object Validation {
    /**
     * Drops all whitespace and uppercases, so " ab 12 " becomes "AB12" and a key number of only
     * spaces counts as empty.
     */
    fun normalizeKey(value: String): String = value.filterNot { it.isWhitespace() }.uppercase()

    fun validateDraft(draft: RecordDraft) {
        // Insertion order is kept, so the exception message is the first failure in the order the
        // checks run.
        val fieldErrors = linkedMapOf<String, String>()
        if (draft.kind == RecordKind.CONTRACTOR) {
            val visit = draft.visit
            required(fieldErrors, visit.companyName, "companyName", "Enter the company name")
            required(fieldErrors, visit.foremanName, "foremanName", "Enter the foreman's full name")
            if (!validPhone(visit.companyPhone)) fieldErrors["companyPhone"] = "Enter a valid company phone number, including its leading zero or country code"
            if (!validPhone(visit.foremanPhone)) fieldErrors["foremanPhone"] = "Enter a valid foreman phone number, including its leading zero or country code"
            if (!visit.noVehicle && visit.vehicleRegistration.isBlank())
                fieldErrors["vehicleRegistration"] = "Enter the registration or select No vehicle"
            if (visit.crewCount < 1) fieldErrors["crewCount"] = "Enter at least 1, including the foreman"
            required(fieldErrors, visit.whereWorking, "whereWorking", "Enter where the team will work")
            required(fieldErrors, visit.workDescription, "workDescription", "Describe the work being performed")
            // A missing photo also fails here, because a null kind never equals PORTRAIT.
            if (visit.portrait?.kind != PhotoKind.PORTRAIT) fieldErrors["portrait"] = "Take a fresh photograph of the foreman"
            if (visit.document?.kind != PhotoKind.DOCUMENT) fieldErrors["document"] = "Select the foreman's saved document or capture it"
        } else {
            val key = draft.key
            if (normalizeKey(key.keyNumber).isEmpty()) fieldErrors["keyNumber"] = "Enter the key number"
            required(fieldErrors, key.lockDescription, "lockDescription", "Describe the lock this key opens")
            required(fieldErrors, key.recipient, "recipient", "Enter the person receiving the key")
            required(fieldErrors, key.purpose, "purpose", "Enter the reason for issuing this key")
            if (key.photo?.kind != PhotoKind.KEY) fieldErrors["photo"] = "Take a fresh photograph of the key"
        }
        fieldErrors.putAll(officerErrors(draft.officer, "officer"))
        if (fieldErrors.isNotEmpty()) throw ValidationException(fieldErrors)
    }

    private fun required(errors: MutableMap<String, String>, value: String, field: String, message: String) {
        if (value.isBlank()) errors[field] = message
    }

    // Refuses to save when less than 1 MiB of storage is free.
    fun validateStorage(availableBytes: Long) {
        // Reports under "_form" rather than a field name, so the message applies to the whole
        // form.
        if (availableBytes < 1_048_576) {
            throw ValidationException(
                mapOf(
                    "_form" to "Phone storage is too low to save safely. Free some space and try again. Your form is preserved.",
                ),
            )
        }
    }

    /**
     * Applies the same officer rules as draft validation but throws on its own; prefix sets the
     * start of each error key.
     */
    fun validateOfficer(officer: Officer, prefix: String = "officer") {
        val errors = officerErrors(officer, prefix)
        if (errors.isNotEmpty()) throw ValidationException(errors)
    }

    private fun officerErrors(officer: Officer, prefix: String): Map<String, String> = buildMap {
        if (officer.companyNumber.isBlank()) put("$prefix.companyNumber", "Enter the officer's company number")
        if (officer.fullName.isBlank()) put("$prefix.fullName", "Enter the officer's full name")
    }

    /**
     * Accepts digits, spaces and "+()-", at most one "+" and only at the start, and 7 to 15
     * digits, so "+27 (82) 555-1234" passes with 11 digits.
     */
    private fun validPhone(value: String): Boolean {
        val trimmed = value.trim()
        if (trimmed.isBlank() || trimmed.any { !it.isDigit() && !it.isWhitespace() && it !in "+()-" }) return false
        if (trimmed.count { it == '+' } > 1 || ('+' in trimmed && !trimmed.startsWith('+'))) return false
        return trimmed.count { it in '0'..'9' } in 7..15
    }
}
