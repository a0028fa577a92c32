package com.example.swiftloan.data.api

import android.content.Context
import com.example.swiftloan.data.session.SessionManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {

    /**
     * The trailing slash is required: Retrofit resolves relative paths like "login.php" under
     * customer/ only when the base URL ends in "/". The system property swiftloan.baseUrl, when
     * set, takes its place.
     */
    private const val BASE_URL = "https://api.lender.example/api/v1/customer/"

    private var apiService: ApiService? = null

    fun getService(context: Context): ApiService =
        apiService ?: synchronized(this) {
            // The application context is kept so this singleton holds no Activity.
            apiService ?: createRetrofit(context.applicationContext)
                .create(ApiService::class.java)
                .also { apiService = it }
        }

    private fun createRetrofit(context: Context): Retrofit {
        val logging = HttpLoggingInterceptor().apply {
            // Headers only: bodies carry the password and the token. Keep the bearer token out too.
            level = HttpLoggingInterceptor.Level.HEADERS
            redactHeader("Authorization")
        }

        // The token is read on every request, so login and logout take effect without rebuilding
        // the client; a null or blank token sends no Authorization header.
        val authInterceptor = Interceptor { chain ->
            val token = SessionManager.getInstance(context).getAuthToken()
            val original = chain.request()
            val requestBuilder = original.newBuilder()
                .header("Accept", "application/json")
            if (!token.isNullOrBlank()) {
                requestBuilder.header("Authorization", "Bearer $token")
            }
            chain.proceed(requestBuilder.build())
        }

        // Interceptors run in the order added, so the logger sees the Accept and Authorization
        // headers set by authInterceptor.
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        return Retrofit.Builder()
            .baseUrl(System.getProperty("swiftloan.baseUrl") ?: BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
