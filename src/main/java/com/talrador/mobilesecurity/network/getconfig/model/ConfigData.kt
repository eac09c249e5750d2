/*
 * Immutable holder for a member's brand, id, email and last name, each assigned once from the
 * constructor arguments in init.
 */
package com.talrador.mobilesecurity.network.getconfig.model

class ConfigData (brand: String, memberId: String, email: String, lastName: String, activationCode: String, hwidVersion: String) {
    val brand: String
    val memberId: String
    val email: String
    val lastName: String

    init {
        this.brand = brand
        this.memberId= memberId
        this.email = email
        this.lastName = lastName

    }

}
