/*
 * Field checks that share one helper. The helper sets or clears the field's error and moves focus
 * to the field when it is invalid.
 */
package com.brareto.directcaptain.Uitls

import android.widget.EditText

/**
 * Each check returns true when the field is invalid, after setting the error on it.
 */
object Validation {
    private const val MIN_PASSWORD_LENGTH = 6

    /**
     * Input of only whitespace counts as empty.
     */
    fun checkEditTextError(editText: EditText, message: String): Boolean =
        fail(editText, message, editText.text.toString().isBlank())

    /**
     * Counts raw characters, spaces included. For example, "12345" fails and "123456" passes.
     */
    fun checkPasswordLength(editText: EditText, message: String): Boolean =
        fail(editText, message, editText.text.length < MIN_PASSWORD_LENGTH)

    /**
     * The error goes on the confirm field, not on the password field.
     */
    fun validateConfirm_Password(password: EditText, confirmPassword: EditText, message: String): Boolean =
        fail(confirmPassword, message, password.text.toString() != confirmPassword.text.toString())

    private fun fail(editText: EditText, message: String, invalid: Boolean): Boolean {
        editText.error = if (invalid) message else null
        if (invalid) editText.requestFocus()
        return invalid
    }
}
