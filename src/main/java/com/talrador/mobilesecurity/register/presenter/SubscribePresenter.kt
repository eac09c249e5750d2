/*
 * Sends registration parameters to the mobile server over a caller-supplied TLS socket factory and
 * trust manager, then reports the outcome to the view. subscribe picks an IO thread for the
 * request and the main thread for delivery. performSubscription turns the raw string reply into a
 * RegistrationResponse and routes success, a server error code or the exception type to the
 * matching view callback. start must run before subscribe, because the request is held in the
 * CompositeDisposable it creates; stop disposes that container.
 */
package com.talrador.mobilesecurity.register.presenter

import android.util.Log

import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.network.MobileServerService
import com.talrador.mobilesecurity.network.NetworkClient
import com.talrador.mobilesecurity.network.register.RegistrationResponse
import com.talrador.mobilesecurity.register.SubscribeContract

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

class SubscribePresenter(
        protected var mSubscriptionView: SubscribeContract.View, private val mAppConfig: AppConfig, private val mAndroidSystem: System
) : SubscribeContract.Presenter {
    private val TAG = "SubscribePresenter"

    private var mCompositeDisposable: CompositeDisposable? = null

    override fun subscribe(data: HashMap<String, String>, socketFactory: SSLSocketFactory, tm: X509TrustManager) {
        val processScheduler = Schedulers.io()
        val androidScheduler = AndroidSchedulers.mainThread()
        performSubscription(data, socketFactory, tm, processScheduler, androidScheduler)
    }

    /**
     * The schedulers come in as parameters, so the threading choice stays in subscribe and this
     * method only builds and wires the request.
     */
    private fun performSubscription(
            parameters: Map<String, String>, sslSocketFactory: SSLSocketFactory, tm: X509TrustManager, processScheduler: Scheduler, androidScheduler: Scheduler) {
        // Nothing to do until start() has created the disposable container
        val compositeDisposable = mCompositeDisposable ?: return

        val retrofit = NetworkClient.getRetrofit(sslSocketFactory, tm)
        val mobileServerService = retrofit.create(MobileServerService::class.java)
        val serverResponseObs = mobileServerService.subscribe(parameters)

        // subscribeOn runs the network call on the IO scheduler, and observeOn moves every
        // callback below to the Android main thread so the view can update its UI.
        compositeDisposable.add(serverResponseObs.flatMap { mobileServerResponseStr -> getServerResponse(mobileServerResponseStr) }
                .subscribeOn(processScheduler)
                .observeOn(androidScheduler)
                .subscribeWith(object : DisposableObserver<RegistrationResponse>() {
                    override fun onNext(mobileServerResponse: RegistrationResponse) {
                        Log.d(TAG, "Response is $mobileServerResponse")

                        // A reply that parsed but reports failure passes the server's own
                        // errorCode, unlike onError, which falls back to 0.
                        if (mobileServerResponse.isSuccess) {
                            mSubscriptionView.onSubscribeSuccess()
                        } else {
                            mSubscriptionView.onSubscribeFailed(mobileServerResponse.errorCode())
                        }
                    }

                    override fun onError(e: Throwable) {
                        Log.d(TAG, "Error$e")
                        // Handshake failures count as an invalid certificate and unknown hosts as
                        // a lost connection; any other error, such as an HTTP error or timeout, is
                        // reported as code 0.
                        if (e is SSLHandshakeException) {
                            mSubscriptionView.onCertificateInvalid()
                        } else if (e is UnknownHostException) {
                            mSubscriptionView.onNetworkconnectionFailed()
                        } else {
                            mSubscriptionView.onSubscribeFailed(0)
                        }
                    }

                    // Completion only logs, so the view's result comes solely from onNext or
                    // onError.
                    override fun onComplete() {
                        Log.d(TAG, "Completed")
                    }
                }))

    }

    /**
     * Parsing happens in the RegistrationResponse constructor inside the flatMap mapper; if it
     * throws, RxJava sends the exception to onError, which reports code 0.
     */
    private fun getServerResponse(responseStr: String): ObservableSource<RegistrationResponse> {
        return Observable.just(RegistrationResponse(responseStr))
    }

    override fun start() {
        mCompositeDisposable = CompositeDisposable()
    }

    /**
     * A disposed CompositeDisposable cancels the pending request and disposes anything added later
     * at once, so start must run again before the next subscribe.
     */
    override fun stop() {
        mCompositeDisposable?.dispose()
    }


}
