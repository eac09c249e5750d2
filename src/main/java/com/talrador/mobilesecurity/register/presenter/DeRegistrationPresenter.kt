/*
 * Sends an unregister request to the server and reports the outcome to a
 * DeRegistrationContract.View. start() creates the CompositeDisposable that holds the request and
 * stop() disposes it, so logout has to come after start() for anything to be sent. logout fixes
 * the schedulers and hands off to performLogout. performLogout builds a Retrofit service from the
 * given socket factory and trust manager, wraps each raw reply in a RegistrationResponse, and
 * turns replies and errors into view callbacks on the main thread.
 */
package com.talrador.mobilesecurity.register.presenter

import android.util.Log

import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.network.MobileServerService
import com.talrador.mobilesecurity.network.NetworkClient
import com.talrador.mobilesecurity.network.register.RegistrationResponse
import com.talrador.mobilesecurity.register.DeRegistrationContract

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.net.UnknownHostException

import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class DeRegistrationPresenter(
    mDeRegistrationView: DeRegistrationContract.View,
    private val mAppConfig: AppConfig,
    private val mAndroidSystem: System
) :
    DeRegistrationContract.Presenter {
    private val TAG = "DeRegPresenter"

    protected var mDeRegistrationView: DeRegistrationContract.View = mDeRegistrationView
    /**
     * Null until start() runs. While it is null, the safe call in performLogout skips the whole
     * chain, argument included, so no request is made.
     */
    private var mCompositeDisposable: CompositeDisposable? = null

    /**
     * A disposed CompositeDisposable cannot be reused, because anything added to it later is
     * disposed at once. Another start() is needed before the next logout.
     */
    override fun stop() {
        mCompositeDisposable?.dispose()
    }

    override fun start() {
        mCompositeDisposable = CompositeDisposable()
    }

    override fun logout(data: HashMap<String, String>, socketFactory: SSLSocketFactory, tm: X509TrustManager) {
        performLogout(
            data, socketFactory, tm,
            Schedulers.io(),
            AndroidSchedulers.mainThread(),
        )
    }

    /**
     * The schedulers come in as arguments. logout supplies the IO pool for the request and the
     * Android main thread for the observer below.
     */
    private fun performLogout(
        parameters: Map<String, String>, sslSocketFactory: SSLSocketFactory, tm: X509TrustManager,
        processScheduler: Scheduler, androidScheduler: Scheduler
    ) {
        mCompositeDisposable?.add(
            NetworkClient.getRetrofit(sslSocketFactory, tm)
                .create(MobileServerService::class.java)
                .unregister(parameters)
                .flatMap<RegistrationResponse>(io.reactivex.functions.Function { this.getServerResponse(it) })
                .subscribeOn(processScheduler)
                .observeOn(androidScheduler)
                .subscribeWith(object : DisposableObserver<RegistrationResponse>() {
                    override fun onNext(response: RegistrationResponse) {
                        Log.d(TAG, "Response is $response")
                        // A reply that parses but is not a success arrives here, not in onError.
                        // Its own error code goes to the view.
                        if (response.isSuccess) {
                            mDeRegistrationView.onDeRegistrationSuccess()
                        } else {
                            mDeRegistrationView.onDeRegistrationFailed(response.errorCode())
                        }
                    }

                    override fun onError(e: Throwable) {
                        Log.d(TAG, "Error$e")
                        // Only failures without a parsed reply reach here. A TLS handshake failure
                        // is reported as an invalid certificate, an unresolved host as a lost
                        // connection, and anything else as a failure with error code 0.
                        if (e is SSLHandshakeException) {
                            mDeRegistrationView.onCertificateInvalid()
                        } else if (e is UnknownHostException) {
                            mDeRegistrationView.onNetworkconnectionFailed()
                        } else {
                            mDeRegistrationView.onDeRegistrationFailed(0)
                        }
                    }

                    override fun onComplete() {
                        Log.d(TAG, "Completed")
                    }
                })
        )
    }
    private fun getServerResponse(responseStr: String): ObservableSource<RegistrationResponse> {
        return Observable.just(RegistrationResponse(responseStr))
    }
}
