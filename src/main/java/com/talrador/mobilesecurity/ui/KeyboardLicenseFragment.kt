/*
 * Shows the text of the NOTICE asset in the keyboard_license TextView once the fragment's view
 * exists.
 */
package com.talrador.mobilesecurity.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.talrador.mobilesecurity.R
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class KeyboardLicenseFragment : Fragment() {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_keyboard_license, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Display the contents of assets/NOTICE
        try {
            // The asset can only be opened while the fragment is attached to an activity; an
            // IOException from opening or reading skips the rest, leaving the TextView with its
            // layout text.
            val ins: InputStream? = activity?.assets?.open("NOTICE")
            val reader = BufferedReader(InputStreamReader(ins))
            val sb = StringBuilder()

            var line: String? = reader.readLine()
            while (line != null) {
                // Each line gets a newline back because readLine strips it, so a file without a
                // final newline gains one.
                sb.append(line).append('\n')
                line = reader.readLine()
            }
            reader.close()

            val text = requireView().findViewById<TextView>(R.id.keyboard_license)
            text.text = sb
        } catch (ioe: IOException) {
            // Can't really do much...
        }
    }
}
