/*
 * Drives device registration. Credentials become a parameter map, the server's register call runs
 * on a background scheduler, and the parsed reply is reported to the view on the main thread.
 * Subclasses build the basic credential map; this class adds the common server parameters, a
 * hardware ID and its version. start() must run before any login, because the request is only sent
 * when the disposable container exists, and stop() cancels whatever is still running. The handler
 * methods let a credential check start or reject a login.
 */
package com.talrador.mobilesecurity.register.presenter

import android.util.Log

import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.network.MobileServerService
import com.talrador.mobilesecurity.network.NetworkClient
import com.talrador.mobilesecurity.network.register.RegistrationResponse
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationContract
import com.talrador.mobilesecurity.register.RegistrationValidator
import com.talrador.mobilesecurity.register.RegistrationValidatorHandler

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

abstract class BaseRegistrationPresenter(protected var mRegistrationView: RegistrationContract.View,
                                                  private val mAppConfig: AppConfig,
                                                  private val mAndroidSystem: System) : RegistrationContract.Presenter, RegistrationValidatorHandler {

    private val TAG = "BaseRegPresenter"
    private var mCompositeDisposable: CompositeDisposable? = null

    protected var mRegistrationValidator: RegistrationValidator? = null

    /**
     * These stored TLS settings are used by the login overloads that get none, and they are passed
     * to NetworkClient even when null.
     */
    protected var mSSLSocketFactory: SSLSocketFactory? = null

    protected var mTrustManager: X509TrustManager? = null

    /**
     * Validated credentials get the full parameter map and go out with the stored TLS settings on
     * the I/O and main-thread schedulers.
     */
    override fun onLoginCredentialsCheckSuccess(creds: RegistrationCreds) {
        this@BaseRegistrationPresenter.performLogin(getMapFromLoginCredentials(creds, mAppConfig.commonServerParameters))
    }

    override fun onLoginCredentialCheckFailed(reasonCode: Int) {
        mRegistrationView.onRegistrationValidationFailed(reasonCode)
    }

    /**
     * The map must be mutable because the callers below add more entries to it.
     */
    abstract fun getMapFromLoginCredentials(creds: RegistrationCreds): MutableMap<String, String>


    /**
     * Supplies the I/O and main-thread schedulers; any TLS argument that is left out falls back to
     * the stored field.
     */
    protected fun performLogin(parameters: Map<String, String>, sslSocketFactory: SSLSocketFactory? = mSSLSocketFactory,
                               tm: X509TrustManager? = mTrustManager) {
        performLogin(parameters, sslSocketFactory, tm, Schedulers.io(), AndroidSchedulers.mainThread())
    }

    private fun performLogin(parameters: Map<String, String>, processScheduler: Scheduler, androidScheduler: Scheduler) {
        performLogin(parameters, mSSLSocketFactory, mTrustManager, processScheduler, androidScheduler)
    }

    /**
     * A RegistrationResponse built from the raw reply is emitted as a one-item stream. An
     * exception thrown while building it reaches onError.
     */
    private fun getServerResponse(responseStr: String): ObservableSource<RegistrationResponse> {
        return Observable.just(RegistrationResponse(responseStr))
    }

    private fun performLogin(parameters: Map<String, String>, sslSocketFactory: SSLSocketFactory?,
                             tm: X509TrustManager?, processScheduler: Scheduler,
                             androidScheduler: Scheduler) {
        // Because of the ?. call, the whole chain is skipped when start() has not run, so no
        // request is made. Otherwise the network call and response building run on
        // processScheduler, the callbacks run on androidScheduler, and the subscription is kept so
        // stop() can cancel it.
        mCompositeDisposable?.add(NetworkClient
                .getRetrofit(sslSocketFactory, tm)
                .create(MobileServerService::class.java)
                .register(parameters)
                .flatMap { this@BaseRegistrationPresenter.getServerResponse(it) }
                .subscribeOn(processScheduler)
                .observeOn(androidScheduler)
                .subscribeWith(object : DisposableObserver<RegistrationResponse>() {
                    // Success goes straight to the view. Otherwise the error code is reported,
                    // together with the XML data when the reply carried any.
                    override fun onNext(mobileServerResponse: RegistrationResponse) {
                        Log.d(TAG, "Response is $mobileServerResponse")
                        if (mobileServerResponse.isSuccess) {
                            mRegistrationView.onRegistrationSuccess()
                        } else {
                            if (mobileServerResponse.xmlData != null) {
                                mRegistrationView.onRegistrationFailed(mobileServerResponse.errorCode(), mobileServerResponse.xmlData!!)
                            } else {
                                mRegistrationView.onRegistrationFailed(mobileServerResponse.errorCode())
                            }

                        }
                    }

                    // Handshake failures are reported as an invalid certificate and unknown hosts
                    // as a lost connection. Any other error is reported as a registration failure
                    // with code 0.
                    override fun onError(e: Throwable) {
                        Log.d(TAG, "Error$e")
                        if (e is SSLHandshakeException) {
                            mRegistrationView.onCertificateInvalid()
                        } else if (e is UnknownHostException) {
                            mRegistrationView.onNetworkconnectionFailed()
                        } else {
                            mRegistrationView.onRegistrationFailed(0)
                        }
                    }

                    override fun onComplete() {
                        Log.d(TAG, "Completed")
                    }
                }))
    }

    protected fun performLogin(map: kotlin.collections.Map<String, String>) {
        this@BaseRegistrationPresenter.performLogin(map, mSSLSocketFactory, mTrustManager)
    }

    /**
     * Only the socket factory is replaced; the stored trust manager is kept.
     */
    protected fun performLogin(map: kotlin.collections.Map<String, String>, factory: SSLSocketFactory?) {
        this@BaseRegistrationPresenter.performLogin(map, factory, mTrustManager)
    }


    /**
     * The common server parameters are added after the subclass's entries and overwrite any with
     * the same key. hwid and hwid_version are set last, so a subclass map already holding hwid
     * ends up with the value of getNewDeviceid().
     */
    private fun getMapFromLoginCredentials(creds: RegistrationCreds, serverParameters: Map<String, String>): MutableMap<String, String> {
        val parameters = getMapFromLoginCredentials(creds)
        parameters.putAll(serverParameters)
        parameters["hwid"] = mAndroidSystem.getNewDeviceid()
        parameters["hwid_version"] = AppConfig.CURRENT_HWID_VERSION.toString()
        return parameters
    }

    /**
     * Unlike the other logins, this one sends only the subclass's credential map. It adds no
     * common server parameters and no hardware ID.
     */
    override fun login(creds: RegistrationCreds, processScheduler: Scheduler, androidScheduler: Scheduler) {
        this@BaseRegistrationPresenter.performLogin(getMapFromLoginCredentials(creds), processScheduler, androidScheduler)

    }

    /**
     * The deletee entries are added after the common parameters, and the request uses the given
     * TLS settings instead of the stored ones.
     */
    override fun login(creds: RegistrationCreds, deviceId: String, deviceLable: String,
                       socketFactory: SSLSocketFactory, tm: X509TrustManager) {
        val parameters = getMapFromLoginCredentials(creds, mAppConfig.commonServerParameters)
        parameters["deletee_id"] = deviceId
        parameters["deletee_label"] = deviceLable
        this@BaseRegistrationPresenter.performLogin(parameters, socketFactory, tm)
    }

    /**
     * Disposing cancels every tracked request, so its view callbacks no longer fire. The disposed
     * container disposes anything added later at once, so start() must run again before another
     * login.
     */
    override fun stop() {
        if (mCompositeDisposable != null)
            mCompositeDisposable!!.dispose()
    }

    override fun start() {
        mCompositeDisposable = CompositeDisposable()
    }
}
