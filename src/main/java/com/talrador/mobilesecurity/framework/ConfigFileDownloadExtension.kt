/*
 * Downloads an encrypted JSON config over HTTPS, decrypts and parses it, then stores the start URL
 * and user-agent suffix in PrefManager and writes each client certificate into the app's files
 * directory. saveToInternalStorage drives the flow. It calls getJSONObject on the response stream.
 * When there is a clientCerts array, it wipes the files directory with cleanDirectory, then saves
 * one passphrase and one .pfx file per entry through saveEncryptedCert. Any exception reaching
 * saveToInternalStorage becomes a false result.
 */
package com.talrador.mobilesecurity.framework

import android.content.Context
import android.content.ContextWrapper

import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.network.SBTrustManager
import com.talrador.mobilesecurity.utils.DecryptUtils

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.net.ssl.HttpsURLConnection

import org.json.JSONException
import org.json.JSONObject

/**
 * Does blocking network and file I/O, so it must run off the main thread. It returns true even
 * when getJSONObject yields null, because only a thrown exception sets false.
 */
fun URL.saveToInternalStorage(context: Context): Boolean {
    var isSuccess: Boolean
    try {
        // The download is pinned to the bundled mobileCert certificates.
        val urlConnection = openConnection() as HttpsURLConnection
        urlConnection.sslSocketFactory = SBTrustManager(context, "mobileCert").getSslSocketFactory()
        // The stream is closed once read, whether or not decryption succeeds.
        val jsonObject = urlConnection.inputStream.use { getJSONObject(it) }
        if (jsonObject != null) {
            val prefManager = PrefManager.getInstance(context)
            if (jsonObject.has("startUrl")) prefManager.acUrl = jsonObject.getString("startUrl")
            if (jsonObject.has("userAgentSuffix")) prefManager.acUserAgent =
                jsonObject.getString(
                    "userAgentSuffix"
                )
            if (jsonObject.has("clientCerts")) {
                val jsonArray = jsonObject.getJSONArray("clientCerts")
                if (jsonArray != null) {
                    // clear the files directory before saving the certificates
                    cleanDirectory(context.filesDir.absolutePath)
                    // Entries are saved in order. If one throws, such as a missing key or a
                    // rejected host name, earlier entries stay written, later ones are skipped,
                    // and the call returns false.
                    for (index in 0 until jsonArray.length()) {
                        val jsonObj: JSONObject = jsonArray.getJSONObject(index)
                        // The passphrase is stored under the same hostName that names the
                        // certificate file, so hostName "a.b" pairs with a.b.pfx.
                        val fileName = jsonObj.getString("hostName")
                        val password = jsonObj.getString("passPhrase")

                        prefManager.savePassPhrase(fileName, password)

                        val certificate = jsonObj.getString("certificate")
                        saveEncryptedCert(context, fileName, certificate)
                    }
                }

            }

        }
        isSuccess = true
    } catch (e: Exception) {
        isSuccess = false
    }
    return isSuccess
}

@Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class
)
/**
 * Reads the whole stream as UTF-8 text, decrypts it with DecryptUtils and parses the result. IO
 * and JSON parse errors yield null, while the declared cipher exceptions propagate to the caller.
 */
fun getJSONObject(inputStream: InputStream): JSONObject? {
    try {
        val reader = BufferedReader(
            InputStreamReader(
                inputStream,
                "UTF-8"
            )
        )
        val sb = StringBuilder()
        var line: String?
        while (run {
                line = reader.readLine()
                line
            } != null) {
            // readLine strips line terminators and none are put back, so lines "ab" and "cd" join
            // as "abcd" before decryption.
            sb.append(line)
        }
        val jsonText = sb.toString()
        val decryptedText = DecryptUtils.decryptedString(jsonText)
        return JSONObject(
            decryptedText
        )
    } catch (e: IOException) {
        e.printStackTrace()
    } catch (e: JSONException) {
        e.printStackTrace()
    }
    return null
}

@Throws(IOException::class)
fun saveEncryptedCert(
    context: Context,
    hostName: String,
    encryptedCertData: String
) {
    val cw = ContextWrapper(context)
    val directory: File = cw.filesDir
    val mypath = File(cw.filesDir, "$hostName.pfx")
    // Canonical paths resolve "..", so a hostName like "../x" lands outside filesDir and is
    // rejected before any file is opened.
    if (!mypath.canonicalPath.startsWith(directory.canonicalPath + File.separator)) {
        throw IOException("Invalid certificate file name: $hostName")
    }
    // Append is false, so an existing file for the same host is overwritten. The string is written
    // as bytes in the platform default charset.
    FileOutputStream(mypath, false).use { fos ->
        fos.write(encryptedCertData.toByteArray())
    }
}

/**
 * Deletes each entry listed in dirPath. File.delete removes only files and empty directories, so a
 * non-empty subdirectory stays.
 */
fun cleanDirectory(dirPath: String){
    val file = File(dirPath)
    val files = file.list()
    for (s: String in files){
        val tempFile = File(file, s)
        tempFile.delete()
    }
}
