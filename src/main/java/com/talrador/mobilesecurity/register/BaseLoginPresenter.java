/*
 * Sends registration credentials to the mobile server and reports the outcome to a view. A
 * subclass turns RegistrationCreds into a string map through getMapFromLoginCredentials. The
 * presenter then adds device fields and posts the map through a Retrofit service built on the
 * given TLS socket factory and trust manager. It wraps the string reply in a RegistrationResponse
 * and routes success, failure or certificate errors to the view. start() must run before any
 * login, because it creates the CompositeDisposable that each request is added to; stop() disposes
 * it, cancelling requests still in flight.
 */
package com.talrador.mobilesecurity.register;

import android.os.Build;
import android.util.Log;

import com.talrador.mobilesecurity.config.AppConfig;
import com.talrador.mobilesecurity.network.MobileServerService;
import com.talrador.mobilesecurity.network.NetworkClient;
import com.talrador.mobilesecurity.network.register.RegistrationResponse;
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public abstract class BaseLoginPresenter implements RegistrationContract.Presenter, RegistrationValidatorHandler {

    private String TAG = "BaseRegistrationPresenter";

    protected RegistrationValidator mRegistrationValidator;

    /**
     * Default TLS settings for the overloads that take none; they are read when a login starts, so
     * they must be set before then.
     */
    protected X509TrustManager mTrustManager;
    protected SSLSocketFactory mSSLSocketFactory;

    /**
     * Created by start() and disposed by stop(); each request's subscription is added here so
     * stop() can cancel it.
     */
    private CompositeDisposable mCompositeDisposable;

    protected RegistrationContract.View mLoginView;
    private AppConfig mAppConfig;
    private com.talrador.mobilesecurity.android.System mSystem;

    public BaseLoginPresenter(RegistrationContract.View loginView,
                               AppConfig appConfig,
                               com.talrador.mobilesecurity.android.System system) {
        mLoginView = loginView;
        mAppConfig = appConfig;
        mSystem = system;
    }


    /**
     * Uses the stored TLS settings and the default schedulers: the request runs on Schedulers.io()
     * and callbacks run on the Android main thread.
     */
    protected void performLogin(Map<String, String> registrationMap) {
        performLogin(registrationMap, mSSLSocketFactory, mTrustManager);
    }

    protected void performLogin(Map<String, String> registrationMap, SSLSocketFactory socketFactory, X509TrustManager trustManager) {
        performLogin(registrationMap, socketFactory, trustManager, Schedulers.io(), AndroidSchedulers.mainThread());
    }

    /**
     * Keeps the stored TLS settings but takes caller-chosen schedulers, as login() does.
     */
    protected void performLogin(Map<String, String> registrationMap, Scheduler subscriber, Scheduler observer) {
        performLogin(registrationMap, mSSLSocketFactory, mTrustManager, subscriber, observer);
    }


    /**
     * Adds device fields to the caller's map in place, so the map must be mutable and any existing
     * hwid, phone_os, phone_version or brand entries are overwritten; for example, on API level 30
     * phone_version becomes the string 30.
     */
    private void performLogin(Map<String, String> loginCredentials, SSLSocketFactory socketFactory,
                              X509TrustManager trustManager, Scheduler subscriber, Scheduler observer) {

        loginCredentials.put("hwid", mSystem.getDeviceId());
        loginCredentials.put("phone_os", "ANDROID");
        loginCredentials.put("phone_version", "" + Build.VERSION.SDK_INT);
        loginCredentials.put("brand", mAppConfig.getBrand());

        // A new Retrofit client is built per call from the given TLS settings; the request runs on
        // subscriber, the observer below runs on observer, and the subscription is tracked so
        // stop() can dispose it.
        mCompositeDisposable.add(NetworkClient.getRetrofit(socketFactory, trustManager)
                .create(MobileServerService.class)
                .register(loginCredentials)
                .flatMap(s -> getServerResponse(s))
                .subscribeOn(subscriber)
                .observeOn(observer)
                .subscribeWith(new DisposableObserver<RegistrationResponse>() {
                    @Override
                    public void onNext(RegistrationResponse response) {
                        Log.d(TAG, "Response is " + response.toString());

                        // Success notifies the view with no data; a failure passes the error code,
                        // plus the XML data when the response has any.
                        if (response.isSuccess()) {
                            mLoginView.onRegistrationSuccess();
                        } else if (response.getXmlData() != null) {
                            mLoginView.onRegistrationFailed(response.errorCode(), response.getXmlData());
                        } else {
                            mLoginView.onRegistrationFailed(response.errorCode());
                        }
                    }

                    @Override
                    public void onError(Throwable exception) {
                        Log.d(TAG, "Error" + exception);

                        // Certificate handshake failures count as an invalid certificate; every
                        // other error is reported as a failed registration with code 0.
                        if (exception instanceof SSLHandshakeException) {
                            mLoginView.onCertificateInvalid();
                        } else {
                            mLoginView.onRegistrationFailed(0);
                        }
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "Completed");
                    }
                })
        );
    }

    /**
     * Wraps the raw reply string in a RegistrationResponse emitted as a one-item Observable, so
     * flatMap hands exactly one response to onNext per reply.
     */
    private ObservableSource<RegistrationResponse> getServerResponse(String s) {
        return Observable.just(new RegistrationResponse(s));
    }


    /**
     * Validator callback for credentials that passed their checks: they are mapped and sent with
     * the stored TLS settings and default schedulers.
     */
    @Override
    public void onLoginCredentialsCheckSuccess(RegistrationCreds loginCreds) {
        Map<String, String> loginMap = getMapFromLoginCredentials(loginCreds);
        performLogin(loginMap);
    }

    /**
     * A validation failure never reaches the network; the validator's code goes straight to the
     * view.
     */
    @Override
    public void onLoginCredentialCheckFailed(int errorCode) {
        mLoginView.onRegistrationValidationFailed(errorCode);
    }

    /**
     * Maps and sends the credentials directly on the given schedulers, without passing through the
     * validator callbacks.
     */
    @Override
    public void login(RegistrationCreds loginCredentials, Scheduler subscriber, Scheduler observer) {
        Map<String, String> loginMap = getMapFromLoginCredentials(loginCredentials);
        performLogin(loginMap, subscriber, observer);
    }

    /**
     * After this, a new login needs start() again, since RxJava disposes anything added to an
     * already disposed CompositeDisposable at once.
     */
    @Override
    public void stop() {
        mCompositeDisposable.dispose();
    }

    @Override
    public void start() {
        mCompositeDisposable = new CompositeDisposable();
    }

    /**
     * Subclasses build the request map from the credentials; performLogin then adds entries to it,
     * so the returned map must be mutable.
     */
    abstract Map<String, String> getMapFromLoginCredentials(RegistrationCreds registrationCreds);

}
