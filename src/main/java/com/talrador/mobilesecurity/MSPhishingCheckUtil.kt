package com.talrador.mobilesecurity

import android.os.Handler
import android.os.Message
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringWriter
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder

/**
 * Handler() binds to the creating thread's Looper, so construct this on a thread that has one.
 * Listener callbacks run on that thread.
 */
class MSPhishingCheckUtil(val mPhishingCheckListener: PhishingCheckListener) : Handler() {

    @Throws(UnsupportedEncodingException::class)
    fun checkUrl(url: String) {
        // Encoding runs before the thread starts, so an encoding error reaches the caller
        // directly.
        var urlAsQueryParam = URLEncoder.encode(url, "UTF-8")

        Thread {
            val response = performCheckUrl(urlAsQueryParam)
            // Posts the raw response back to the handler thread. handleMessage does not check
            // what.
            obtainMessage(1001, response).sendToTarget()
        }.start()
    }

    private fun performCheckUrl(
        url: String
    ): String {
        // The setting ms.phishLockServer points the check at another server (a local stand-in in tests).
        val server = System.getProperty("ms.phishLockServer", "https://phishlock.service.example")
        val mUrl = URL("$server/checkurl?url=$url&variant=mobile&toplevel=yes")
        try {
            val httpConnection: URLConnection = mUrl.openConnection()
            val bufferedInputStream =
                BufferedInputStream(httpConnection.getInputStream())
            return convertStreamToString(bufferedInputStream)
        } catch (e: IOException) {
            // Responses have the form "<code> <text>", and code 3 marks a network error.
            return "3 " + e.message //Message to indicate network error
        }
    }

    @Throws(IOException::class)
    private fun convertStreamToString(istream: InputStream?): String {
        if (istream != null) {
            val writer = StringWriter()

            val buffer = CharArray(1024)
            // use closes the stream once reading ends, even on an exception.
            istream.use { _istream ->
                val reader = BufferedReader(InputStreamReader(_istream, "UTF-8"))
                var n = 0
                while ((reader.read(buffer).also { n = it }) != -1) {
                    writer.write(buffer, 0, n)
                }
            }
            return writer.toString()
        } else {
            return ""
        }
    }

    /**
     * An empty response reports an error with no message, and a reply without a numeric code (the
     * server's "error ..." refusal) reports it as the error message. Code 1 reports true with the
     * alert URL (the third token, empty if absent), other codes except 3 report false, and code 3
     * reports a network error.
     */
    override fun handleMessage(msg: Message) {
        var result:String = msg.obj as String
        if(result.length > 0)
        {
            var tokenizer:List<String> = result.split(" ")
            val respCode:Int? = tokenizer[0].toIntOrNull()
            if(respCode == null)
                mPhishingCheckListener.onPhishingCheckError(result);
            else if(respCode != 3)
                mPhishingCheckListener.onPhishincCheckComplete((respCode ==
                        1), tokenizer.getOrElse(2) { "" });
            else
                mPhishingCheckListener.onPhishingCheckError("Network Error");
        }
        else
            mPhishingCheckListener.onPhishingCheckError();

    }

}
