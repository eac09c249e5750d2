/*
 * Drives the config fetch as a chain of server calls, each started from the onNext of the call
 * before it, with the end state reported to the view. A valid license for the new device ID leads
 * straight to a config fetch. Otherwise an existing old device ID is license-checked, its config
 * fetch supplies the member brand, the server is asked to move the record from the old ID to the
 * new one, and config is fetched again under the new ID. All subscriptions share one
 * CompositeDisposable, so start() must run before any getConfig call, and stop() cancels whichever
 * step is in flight.
 */
package com.talrador.mobilesecurity.getconfig.presenter

import android.util.Log

import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.getconfig.GetConfigContract
import com.talrador.mobilesecurity.network.MobileServerService
import com.talrador.mobilesecurity.network.NetworkClient
import com.talrador.mobilesecurity.network.checklicense.CheckLicenseServerResponse
import com.talrador.mobilesecurity.network.getconfig.GetConfigServerResponse
import com.talrador.mobilesecurity.network.updatehwid.UpdateHWIDServerResponse

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class GetConfigPresenter(mGetConfigView: GetConfigContract.View, private val mAppConfig: AppConfig, private val mAndroidSystem: System)
    : GetConfigContract.Presenter {

    protected var mGetConfigView: GetConfigContract.View = mGetConfigView
    private val TAG = "GetConfigPresenter"
    /**
     * Null until start(), and every request method dereferences it with !!, so calling getConfig
     * before start() throws a NullPointerException. After stop() it stays disposed, and RxJava
     * disposes anything later added to a disposed CompositeDisposable at once, so start() must run
     * again before new requests can work.
     */
    private var mCompositeDisposable: CompositeDisposable? = null

    override fun start() {
        mCompositeDisposable = CompositeDisposable()
    }

    override fun stop() {

        // Disposing cancels the pending request and drops later callbacks, so a chain stopped
        // midway gives the view no result at all.
        mCompositeDisposable!!.dispose()
    }

    /**
     * Runs the network work on the RxJava io scheduler and delivers results on the Android main
     * thread. The given socket factory and trust manager are passed to every request in the chain.
     */
    override fun getConfig(socketFactory: SSLSocketFactory, tm:X509TrustManager) {
        var params:MutableMap<String, String> = mAppConfig.commonServerParameters
        // The first check always uses the new device ID; the old ID is tried only if this one is
        // rejected.
        params["hwid"] = mAndroidSystem.newDeviceid
        checkLicense(params, socketFactory, tm, Schedulers.io(), AndroidSchedulers.mainThread() )

    }

    /**
     * Takes both schedulers from the caller instead of fixing io and main thread. It passes null
     * for the socket factory and trust manager to every request in the chain.
     */
    override fun getConfig(processScheduler: Scheduler, androidScheduler: Scheduler) {
        var params:MutableMap<String, String> = mAppConfig.commonServerParameters
        params["hwid"] = mAndroidSystem.newDeviceid
        checkLicense(params, null, null, processScheduler, androidScheduler)
    }


    /**
     * First step, which asks the server whether the new device ID holds a license. subscribeOn
     * runs the request on processScheduler, and observeOn moves onNext and onError onto
     * androidScheduler, so view callbacks and the next step's subscription happen there.
     */
    private fun checkLicense(parameters: MutableMap<String, String>, sslSocketFactory: SSLSocketFactory?, tm: X509TrustManager?
                                  , processScheduler: Scheduler, androidScheduler: Scheduler) {
        mCompositeDisposable!!.add(NetworkClient.getRetrofit(sslSocketFactory, tm).create(MobileServerService::class.java)
                .checkLicense(parameters)
                .flatMap { message -> checkLicenseResponse(message) }
                .subscribeOn(processScheduler)
                .observeOn(androidScheduler)
                .subscribeWith(object : DisposableObserver<CheckLicenseServerResponse>() {
                    override fun onNext(checkLicenseServerResponse: CheckLicenseServerResponse) {
                        Log.d(TAG, "check_license new device ID response is $checkLicenseServerResponse")
                        // Example: a licensed new ID needs two requests (check, then config). A
                        // rejected new ID whose old ID is licensed, registered and updated needs
                        // five: check new, check old, config old, update, config new.
                        if (checkLicenseServerResponse.isValid) {
                            fetchConfig(parameters, sslSocketFactory, tm,
                                    processScheduler, androidScheduler)
                        } else {
                            // The new device ID isn't licensed; retry with the old device ID if there is one
                            if(mAndroidSystem.deviceId != null)
                            {
                                // Built from another commonServerParameters call rather than from
                                // parameters, with hwid set to the old ID.
                                var params:MutableMap<String, String> = mAppConfig.commonServerParameters
                                params["hwid"] = mAndroidSystem.deviceId!!;
                                checkLicenseIMEI(params, sslSocketFactory, tm,
                                        processScheduler, androidScheduler)
                            }else {
                                mGetConfigView.onCheckLicenseFailed()
                            }
                        }
                    }

                    // onComplete only logs; the next step or the view callback has already been
                    // started from onNext.
                    override fun onComplete() {
                        Log.d(TAG, "Completed")
                    }

                    override fun onError(e: Throwable) {
                        Log.d(TAG, "Error$e")
                        // TLS handshake failures count as an invalid certificate; every other
                        // error ends as a config failure with code 0.
                        if (e is SSLHandshakeException) {
                            mGetConfigView.onCertificateInvalid()
                        } else {
                            mGetConfigView.onConfigFailed(0)
                        }
                    }
                }))
    }

    /**
     * Second license check, made with the old device ID. Unlike checkLicense there is no further
     * fallback: a rejected old ID ends at onCheckLicenseFailed. A valid one goes to
     * fetchConfigForBrand with the same old-ID parameters.
     */
    private fun checkLicenseIMEI(parameters:MutableMap<String, String>, sslSocketFactory: SSLSocketFactory?, tm: X509TrustManager?
                                 , processScheduler: Scheduler, androidScheduler: Scheduler) {
        mCompositeDisposable!!.add(NetworkClient.getRetrofit(sslSocketFactory, tm).create(MobileServerService::class.java)
                .checkLicense(parameters)
                .flatMap { message -> checkLicenseResponse(message) }
                .subscribeOn(processScheduler)
                .observeOn(androidScheduler)
                .subscribeWith(object : DisposableObserver<CheckLicenseServerResponse>() {
                    override fun onNext(checkLicenseServerResponse: CheckLicenseServerResponse) {
                        Log.d(TAG, "check_license IMEI response is $checkLicenseServerResponse")
                        if (checkLicenseServerResponse.isValid) {
                            fetchConfigForBrand(parameters, sslSocketFactory, tm,
                                    processScheduler, androidScheduler)
                        } else {
                            mGetConfigView.onCheckLicenseFailed()
                        }
                    }

                    override fun onComplete() {
                        Log.d(TAG, "Completed")
                    }

                    override fun onError(e: Throwable) {
                        Log.d(TAG, "Error$e")
                        if (e is SSLHandshakeException) {
                            mGetConfigView.onCertificateInvalid()
                        } else {
                            mGetConfigView.onConfigFailed(0)
                        }
                    }
                }))


    }

    /**
     * Asks the server to move the registration from the old device ID to the new one. On success,
     * config is fetched again under the new ID, which ends the chain in the same fetchConfig as a
     * direct license hit. A failed update is reported as a license failure, not as a config
     * failure.
     */
    private fun updateHwId(parameters: MutableMap<String, String>, sslSocketFactory: SSLSocketFactory?, tm: X509TrustManager?
                           , processScheduler: Scheduler, androidScheduler: Scheduler)
    {

        mCompositeDisposable!!.add(NetworkClient.getRetrofit(sslSocketFactory, tm).create(MobileServerService::class.java)
                .updateHwId(parameters)
                .flatMap { message -> updateHWIDResponse(message) }
                .subscribeOn(processScheduler)
                .observeOn(androidScheduler)
                .subscribeWith(object : DisposableObserver<UpdateHWIDServerResponse>() {
                    override fun onNext(updateHWIDServerResponse: UpdateHWIDServerResponse) {
                        Log.d(TAG, "update_hwid response is $updateHWIDServerResponse")
                        if (updateHWIDServerResponse.isSuccess) {
                            // The incoming map carries the hwid_old and hwid_new keys, so a new
                            // map with the plain hwid key, as in the first check, is built for the
                            // config request.
                            var params:MutableMap<String, String> = mAppConfig.commonServerParameters
                            params["hwid"] = mAndroidSystem.newDeviceid;
                            fetchConfig(params, sslSocketFactory, tm,
                                    processScheduler, androidScheduler)
                        } else {
                            mGetConfigView.onCheckLicenseFailed()
                        }
                    }

                    override fun onComplete() {
                        Log.d(TAG, "Completed")
                    }

                    override fun onError(e: Throwable) {
                        Log.d(TAG, "Error$e")
                        if (e is SSLHandshakeException) {
                            mGetConfigView.onCertificateInvalid()
                        } else {
                            mGetConfigView.onConfigFailed(0)
                        }
                    }
                }))
    }



    /**
     * Fetches config under the old device ID only to learn whether it is registered and to which
     * brand it belongs; the config data is not passed to the view here. A registered old ID
     * triggers updateHwId; anything else ends in onCheckLicenseFailed rather than onConfigFailed.
     */
    private fun fetchConfigForBrand(parameters: MutableMap<String, String>, sslSocketFactory: SSLSocketFactory?, tm: X509TrustManager?
                                    , processScheduler: Scheduler, androidScheduler: Scheduler) {

         mCompositeDisposable!!.add(NetworkClient.getRetrofit(sslSocketFactory, tm).create(MobileServerService::class.java)
                .getConfig(parameters)
                .flatMap { message -> getServerConfigResponse(message) }
                .subscribeOn(processScheduler)
                .observeOn(androidScheduler)
                .subscribeWith(object : DisposableObserver<GetConfigServerResponse>() {
                    override fun onNext(configServerResponse: GetConfigServerResponse) {
                        Log.d(TAG, "get_config response is $configServerResponse")
                        if (configServerResponse.isRegistered) {
                            var params:MutableMap<String, String> = mAppConfig.commonServerParameters
                            // This path is entered only after checkLicense found the old device ID
                            // non-null; it is read again here, hence the !!.
                            params["hwid_old"] = mAndroidSystem.deviceId!!;
                            params["hwid_oldversion"] = AppConfig.PREVIOUS_HWID_VERSION.toString()
                            params["hwid_new"] = mAndroidSystem.newDeviceid;
                            params["hwid_new_version"] = AppConfig.CURRENT_HWID_VERSION.toString()
                            // memberBrand is the only value from the old ID's config response that
                            // carries over into the update.
                            params["brand"] = configServerResponse.memberBrand
                            updateHwId(params, sslSocketFactory, tm, processScheduler, androidScheduler)

                        } else {
                            mGetConfigView.onCheckLicenseFailed()
                        }
                    }

                    override fun onComplete() {
                        Log.d(TAG, "Completed")
                    }

                    override fun onError(e: Throwable) {
                        Log.d(TAG, "Error$e")
                        if (e is SSLHandshakeException) {
                            mGetConfigView.onCertificateInvalid()
                        } else {
                            mGetConfigView.onConfigFailed(0)
                        }
                    }
                }))


    }

    /**
     * The only method that calls onConfigReceived; both paths that reach it set hwid to the new
     * device ID. An unregistered response passes the server's errorCode() to onConfigFailed, while
     * transport and parsing errors go through onError and report 0.
     */
    private fun fetchConfig(parameters: MutableMap<String, String>, sslSocketFactory: SSLSocketFactory?, tm: X509TrustManager?
                             , processScheduler: Scheduler, androidScheduler: Scheduler) {

         mCompositeDisposable!!.add(NetworkClient.getRetrofit(sslSocketFactory, tm).create(MobileServerService::class.java)
                .getConfig(parameters)
                .flatMap { message -> getServerConfigResponse(message) }
                .subscribeOn(processScheduler)
                .observeOn(androidScheduler)
                .subscribeWith(object : DisposableObserver<GetConfigServerResponse>() {
                    override fun onNext(configServerResponse: GetConfigServerResponse) {
                        Log.d(TAG, "get_config response is $configServerResponse")
                        if (configServerResponse.isRegistered) {
                            mGetConfigView.onConfigReceived(configServerResponse.configDataMap)
                        } else {
                            mGetConfigView.onConfigFailed(configServerResponse.errorCode())
                        }
                    }

                    override fun onComplete() {
                        Log.d(TAG, "Completed")
                    }

                    override fun onError(e: Throwable) {
                        Log.d(TAG, "Error$e")
                        if (e is SSLHandshakeException) {
                            mGetConfigView.onCertificateInvalid()
                        } else {
                            mGetConfigView.onConfigFailed(0)
                        }
                    }
                }))
    }


    /**
     * Each parser wraps one parsed object in a single-item Observable, so flatMap emits exactly
     * one parsed response for each response string.
     */
    private fun checkLicenseResponse(responseStr: String): ObservableSource<CheckLicenseServerResponse> {
        val observable = Observable.just(CheckLicenseServerResponse(responseStr))

        return observable
    }

    private fun updateHWIDResponse(responseStr: String): ObservableSource<UpdateHWIDServerResponse> {
        return Observable.just(UpdateHWIDServerResponse(responseStr))
    }


    private fun getServerConfigResponse(responseStr: String): ObservableSource<GetConfigServerResponse> {
        return Observable.just(GetConfigServerResponse(responseStr))
    }


}
