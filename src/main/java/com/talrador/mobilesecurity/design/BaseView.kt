/*
 * Views receive their presenter of type T and hear of network failures.
 */
package com.talrador.mobilesecurity.design

interface BaseView<T> {

    fun setPresenter(presenter: T)

    fun onNetworkconnectionFailed()

}
