/*
 * Sends a configuration request carrying a password and device id to the server and reports the
 * outcome to the view. The public setConfig builds the parameter map and passes it, with the
 * caller's SSL socket factory and trust manager, to the private overload. That overload runs the
 * request on the io scheduler, wraps the response string, and delivers results on the main thread.
 * start must run before setConfig or stop, since both dereference the CompositeDisposable it
 * creates with !!.
 */
package com.talrador.mobilesecurity.getconfig.presenter

import android.util.Log
import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.getconfig.SetConfigContract
import com.talrador.mobilesecurity.network.MobileServerService
import com.talrador.mobilesecurity.network.NetworkClient
import com.talrador.mobilesecurity.network.getconfig.GetConfigServerResponse
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.util.HashMap
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class SetConfigPresenter(protected var mSetConfigView: SetConfigContract.View,
                         private val mAndroidSystem: System) : SetConfigContract.Presenter {

    private val TAG = "GetConfigPresenter"
    /**
     * Null until start runs, so calling setConfig or stop first throws NullPointerException; once
     * stop has disposed it, any subscription added later is disposed immediately.
     */
    private var mCompositeDisposable: CompositeDisposable? = null

    private fun setConfig(parameters: Map<String, String>,
                          sslSocketFactory: SSLSocketFactory?,
                          tm: X509TrustManager?,
                          processScheduler: Scheduler,
                          androidScheduler: Scheduler) {

        // Keeping the subscription in the composite lets stop cancel an in-flight request, so no
        // view callback fires after stop.
        mCompositeDisposable!!.add(
                NetworkClient.getRetrofit(sslSocketFactory,
                        tm).create<MobileServerService>(MobileServerService::class.java)
                        .setConfig(parameters)
                        .flatMap<GetConfigServerResponse> { this.getServerConfigResponse(it) }
                        .subscribeOn(processScheduler)
                        .observeOn(androidScheduler)
                        .subscribeWith(object : DisposableObserver<GetConfigServerResponse>() {
                            override fun onNext(configServerResponse: GetConfigServerResponse) {
                                Log.d(TAG, "get_config response is $configServerResponse")
                                // Only isRegistered decides success; otherwise the server's own
                                // error code is passed on unchanged.
                                if (configServerResponse.isRegistered) {
                                    mSetConfigView.onConfigUpdateSuccess()
                                } else {
                                    mSetConfigView.onConfigUpdateFailed(configServerResponse.errorCode())
                                }
                            }

                            override fun onError(e: Throwable) {
                                Log.d(TAG, "Error$e")
                                // Handshake failures count as an invalid certificate; any other
                                // error is reported as a failed update with code 0.
                                if (e is SSLHandshakeException) {
                                    mSetConfigView.onCertificateInvalid()
                                } else {
                                    mSetConfigView.onConfigUpdateFailed(0)
                                }
                            }

                            override fun onComplete() {
                                Log.d(TAG, "Completed")
                            }
                        }))
    }

    /**
     * Wrapping the string in a one-item Observable makes flatMap emit exactly one parsed response
     * per server reply.
     */
    private fun getServerConfigResponse(responseStr: String): ObservableSource<GetConfigServerResponse> {
        return Observable.just(GetConfigServerResponse(responseStr))
    }

    override fun start() {
        mCompositeDisposable = CompositeDisposable()
    }

    override fun stop() {
        mCompositeDisposable!!.dispose()
    }

    override fun setConfig(password: String,
                           socketFactory: SSLSocketFactory,
                           tm: X509TrustManager) {
        // Brand is fixed, the device id comes from the injected System, and only the password
        // varies per call.
        val parameters = HashMap<String, String>()
        parameters["brand"] = "g_generic"
        parameters["hwid"] = mAndroidSystem.newDeviceid
        parameters["password"] = password
        setConfig(parameters,
                socketFactory,
                tm,
                Schedulers.io(),
                AndroidSchedulers.mainThread())
    }
}
