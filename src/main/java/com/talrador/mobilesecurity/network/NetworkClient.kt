/*
 * Builds Retrofit clients, each on a fresh OkHttp builder. getRetrofit gives a string-body,
 * Observable-based client for the endpoints MobileServerService declares. getHermesRetrofit gives
 * a Moshi-based client that can carry an authentication interceptor. Both use a custom TLS setup,
 * such as SBTrustManager's, only when given both a socket factory and a trust manager.
 */
package com.talrador.mobilesecurity.network

import android.content.Context
import android.os.Build

import com.talrador.mobilesecurity.config.AppConfig

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class NetworkClient {

    companion object {
        /**
         * Values are appended unencoded after registrationURL, so that URL must already end where
         * parameters may follow, e.g. with "?".
         */
        private fun createServerURL(context: Context): String {

            val appConfig = AppConfig.getInstance()
            val systemInfo = com.talrador.mobilesecurity.android.System.getInstance(context)

            return appConfig.registrationURL +
                    "hwid=${systemInfo.getDeviceId()}&phone_os=ANDROID&phone_version=${Build.VERSION.SDK_INT}&brand=${appConfig.brand}"
        }

        /**
         * Retrofit rejects a base URL without a trailing slash, hence the appended "/".
         */
        @JvmStatic
        fun getRetrofit(sslSocketFactory: SSLSocketFactory?, tm:X509TrustManager ?) : Retrofit {
            var client:OkHttpClient.Builder = OkHttpClient.Builder()

            // If either argument is null, the platform's default certificate checks apply.
            if(sslSocketFactory != null && tm != null)
                client.sslSocketFactory(sslSocketFactory, tm);

            // Uses SCALAR conversion, meaning the response body is just passed back to the caller as String, without having to create proper classes
            return Retrofit.Builder()
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .baseUrl(AppConfig.instance.mobileServerUrl + "/")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client.addInterceptor(HttpLoggingInterceptor()).build())
                    .build()
        }

        /**
         * No call adapter is added, so services built on this client need Call return types; the
         * ms.hermesServer system property overrides the base URL.
         */
        @JvmStatic
        fun getHermesRetrofit(sslSocketFactory: SSLSocketFactory?, tm:X509TrustManager?, authInterceptor:Interceptor?) : Retrofit {
            var builder:OkHttpClient.Builder =  OkHttpClient.Builder()

            if(sslSocketFactory != null && tm != null)
                        builder = builder.sslSocketFactory(sslSocketFactory, tm);

            // Logging is added after the auth interceptor, so it sees any headers that interceptor
            // adds; it logs nothing until its level is raised.
            val logging = HttpLoggingInterceptor()
            if(authInterceptor != null)
                builder.addInterceptor(authInterceptor)

            builder.addInterceptor(logging)

            var client:OkHttpClient = builder.build()

            // Uses the MOSHI converter
            return Retrofit.Builder()
                    .addConverterFactory(MoshiConverterFactory.create())
                    .baseUrl(java.lang.System.getProperty("ms.hermesServer", "https://hermes.vendor.example") + "/")
                    .client(client)
                    .build()
        }
    }


}
