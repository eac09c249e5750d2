/*
 * Parses a config reply of key=value pairs separated by semicolons into configDataMap, then copies
 * six known keys into properties. Any reply not starting with ERROR counts as registered. ERROR
 * replies and the boolean constructor leave the lateinit member properties unset, so reading them
 * afterwards throws.
 */
package com.talrador.mobilesecurity.network.getconfig

class GetConfigServerResponse {
    private var mString: String? = null
    var isRegistered = false
        private set
    lateinit var memberId: String
        private set
    lateinit var memberEmail: String
        private set
    lateinit var memberLastName: String
        private set
    lateinit var memberBrand: String
        private set
    lateinit var activationCode: String
        private set
    lateinit var hwid_version: String
        private set
    var isCertificateInvalid: Boolean = false
        private set

    constructor(httpResponse: String) {
        mString = httpResponse
        isRegistered = !httpResponse.startsWith("ERROR")
        if (isRegistered) {
            val configDataArray = httpResponse.split(";")
            for (str in configDataArray) {
                if (str.contains("=")) {
                    val keyValPair = str.split("=")
                    // Splitting "a=b=c" keeps only b, pieces without = are skipped, and a repeated
                    // key keeps its last value.
                    configDataMap[keyValPair[0]] = keyValPair[1]
                }
            }

            // A missing key becomes the string "null", since toString is called on the null
            // lookup.
            memberId = configDataMap["member_id"].toString()
            memberEmail = configDataMap["email"].toString()
            memberLastName = configDataMap["last_name"].toString()
            memberBrand = configDataMap["brand"].toString()
            activationCode = configDataMap["activation_code"].toString()
            hwid_version = configDataMap["hwid_version"].toString()
        }
    }

    constructor(isCertificateValid: Boolean) {
        if (!isCertificateValid) {
            isRegistered = false
            isCertificateInvalid = true
        }
    }

    private var mErrorCode = 0
    fun errorCode(): Int {
        return mErrorCode
    }

    var xmlData: String? = null
        private set

    /**
     * This runs before either constructor body, so parsing can fill the map even though it is
     * declared later.
     */
    val configDataMap: HashMap<String, String> = HashMap()

    override fun toString(): String {
        return mString ?: "Invalid Certificate"
    }

}
