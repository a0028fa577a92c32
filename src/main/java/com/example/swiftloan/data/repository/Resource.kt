package com.example.swiftloan.data.repository

/**
 * Result of a repository call. Loading and Error carry no payload, so either fits any Resource<T>.
 */
sealed class Resource<out T> {
    data class Success<out T>(val data: T) : Resource<T>()

    /**
     * code is the HTTP status when the server answered; it is null for network failures.
     */
    data class Error(val message: String, val code: Int? = null) : Resource<Nothing>()

    object Loading : Resource<Nothing>()
}
