/*
 * Lets callers build a fragment transaction in a lambda, which is then committed with
 * commitAllowingStateLoss.
 */
package com.talrador.mobilesecurity.framework

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
    beginTransaction().func().commitAllowingStateLoss()
}
