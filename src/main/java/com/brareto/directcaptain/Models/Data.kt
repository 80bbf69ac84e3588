/*
 * Groups a response's message list with nullable order, reasons, second-user and own-info
 * sections.
 */
package com.brareto.directcaptain.Models

data class Data(val messages:List<Message>,
                val order:Order?,
                val reasons:List<Reason>?,
                val seconduser:Seconduser?,
                val yourinfo: Yourinfo?)
